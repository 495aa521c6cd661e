package com.lorvivio.android.greader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.provider.ReaderDatabase;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ReaderServer;

/**
 * Shared by the tests: local rows and waiting for background work.
 */
public class TestHelper {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static final String EMAIL = "reader@example.com";
	public static final String TECH = "feed/http://tech.example.com/rss";

	/**
	 * The reader service stand-in on a free port, with the app pointed at it.
	 */
	public static ReaderServer server() throws IOException {
		// the shared state outlives a test in Robolectric's class loader
		ReaderHelper.itemFilter = new ReaderHelper.ItemFilter();
		ReaderHelper.isSyncing = false;
		ReaderHelper.markAll = false;
		ReaderServer server = new ReaderServer(0, new File("stubs/reader-seed.json"));
		Prefs.setServerUrl(context(), server.url());
		return server;
	}

	public static ReaderServer.Account account(ReaderServer server) {
		return server.accounts.get(EMAIL);
	}

	/**
	 * A test's service stand-in, with the seed account signed in and synced when asked; stopped
	 * after the test.
	 */
	public static class Service extends ExternalResource {
		public ReaderServer server;
		private final boolean signIn;

		public Service(boolean signIn) {
			this.signIn = signIn;
		}

		@Override
		protected void before() throws Throwable {
			server = server();
			if (signIn)
				signInAndSync();
		}

		@Override
		protected void after() {
			server.stop();
		}

		public ReaderServer.Account account() {
			return TestHelper.account(server);
		}
	}

	/**
	 * Signs in with the seed account and fetches its lists and each subscription's items.
	 */
	public static ReaderManager signInAndSync() throws Exception {
		ReaderManager rman = ReaderManager.newInstance(context());
		if (!rman.getClient().login(EMAIL, "secret", true))
			fail("seed account refused");
		rman.syncReaderLists(System.currentTimeMillis());
		for (Subscription sub : ReaderManager.getSubs(context()))
			rman.syncSubItems(sub, System.currentTimeMillis(), false, 50);
		return rman;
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
	 * The _id of the local item with this title.
	 */
	public static long itemId(String title) {
		Cursor c = db().rawQuery("SELECT _id FROM items WHERE title = ?", new String[] { title });
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Starts the activity with one extra (a long, a boolean or a string).
	 */
	public static <T extends Activity> T start(Class<T> type, String key, Object value) {
		Intent intent = new Intent(context(), type);
		if (value instanceof Long)
			intent.putExtra(key, (Long) value);
		else if (value instanceof Boolean)
			intent.putExtra(key, (Boolean) value);
		else
			intent.putExtra(key, (String) value);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Ticks or unticks the tag row with this title, as a tap on its check box does.
	 */
	public static void check(ListView list, String title, boolean checked) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString()))
				((CheckBox) row.findViewById(R.id.tag_checkbox)).setChecked(checked);
		}
	}

	/**
	 * A context menu choice on the list row at position, whose adapter id is rowId.
	 */
	public static MenuItem menuItem(int itemId, int position, long rowId) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null,
				position, rowId);
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * A finger held on the view past the long-press time, then lifted.
	 */
	public static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Does the action with background tasks held back and checks that the list was told of any
	 * change to its rows meanwhile, then lets the tasks run.
	 */
	public static void whileLoading(ListView list, Runnable action) {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			action.run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(list.getAdapter().getCount(), list.getCount());
		} finally {
			background.runAll();
			ShadowPausedAsyncTask.reset();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work done on other threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
