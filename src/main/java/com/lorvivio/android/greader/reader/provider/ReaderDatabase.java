package com.lorvivio.android.greader.reader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local copy of the account: subscriptions, tags (labels, folders and states), the links
 * between them, items and the tags of each item. Times of items are in seconds, as the service
 * sends them; sync and read times are in milliseconds.
 */
public class ReaderDatabase extends SQLiteOpenHelper {

	private static final String NAME = "reader.db";

	private static ReaderDatabase sInstance;
	private static String sPath;

	public static synchronized SQLiteDatabase get(Context c) {
		// One helper per database file. A new file (another install, or a test's fresh storage)
		// gets a new helper.
		String path = c.getDatabasePath(NAME).getPath();
		if (sInstance == null || !path.equals(sPath)) {
			if (sInstance != null)
				sInstance.close();
			sInstance = new ReaderDatabase(c.getApplicationContext());
			sPath = path;
		}
		return sInstance.getWritableDatabase();
	}

	private ReaderDatabase(Context c) {
		super(c, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE NOT NULL, "
				+ "title TEXT, html_url TEXT, icon BLOB, unread_count INTEGER DEFAULT 0, newest_item_time INTEGER DEFAULT 0, "
				+ "sync_time INTEGER DEFAULT 0, sync_excluded INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, "
				+ "image_fit INTEGER DEFAULT 1, javascript INTEGER DEFAULT 0, offline_content INTEGER DEFAULT -1, "
				+ "display_content INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE NOT NULL, label TEXT, "
				+ "type INTEGER DEFAULT 10, unread_count INTEGER DEFAULT 0, sync_time INTEGER DEFAULT 0, "
				+ "sync_excluded INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE tag2sub (tag_uid TEXT NOT NULL, sub_id INTEGER NOT NULL, PRIMARY KEY (tag_uid, sub_id))");
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE NOT NULL, sub_id INTEGER, "
				+ "title TEXT, link TEXT, author TEXT, content TEXT, media TEXT, media_type TEXT, sharer TEXT, "
				+ "published_time INTEGER DEFAULT 0, updated_time INTEGER DEFAULT 0, read INTEGER DEFAULT 0, "
				+ "read_time INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, cached INTEGER DEFAULT 0, "
				+ "cached_format INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE item2tag (item_id INTEGER NOT NULL, tag_uid TEXT NOT NULL, PRIMARY KEY (item_id, tag_uid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
