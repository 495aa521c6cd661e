package com.lorvivio.android.greader.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorvivio.android.greader.reader.provider.ReaderDatabase;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: local rows and waiting for background work.
 */
public class TestHelper {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SQLiteDatabase db() {
		return ReaderDatabase.get(context());
	}

	public static long sub(String uid, String title, boolean hidden) {
		ContentValues v = new ContentValues();
		v.put("uid", uid);
		v.put("title", title);
		v.put("hidden", hidden);
		return db().insert("subscriptions", null, v);
	}

	public static void tag(String uid, String label, int type) {
		ContentValues v = new ContentValues();
		v.put("uid", uid);
		v.put("label", label);
		v.put("type", type);
		db().insert("tags", null, v);
	}

	public static void link(String tagUid, long subId) {
		ContentValues v = new ContentValues();
		v.put("tag_uid", tagUid);
		v.put("sub_id", subId);
		db().insert("tag2sub", null, v);
	}

	/**
	 * An item with the given flags; more columns can follow as name/value pairs.
	 */
	public static long item(long subId, String uid, long updated, Object... more) {
		ContentValues v = new ContentValues();
		v.put("sub_id", subId);
		v.put("uid", uid);
		v.put("title", uid);
		v.put("updated_time", updated);
		for (int i = 0; i < more.length; i += 2)
			v.put((String) more[i], String.valueOf(more[i + 1]));
		return db().insert("items", null, v);
	}

	/**
	 * Runs the main looper until the condition holds, for work done on other threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
