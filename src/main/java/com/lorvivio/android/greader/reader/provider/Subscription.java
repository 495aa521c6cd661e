package com.lorvivio.android.greader.reader.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed subscription. uid has the form "feed/" + the feed's URL.
 */
public class Subscription {

	public long id;
	public String uid;
	public String title;
	public String htmlUrl;
	public byte[] icon;
	public int unreadCount;
	/**
	 * Seconds.
	 */
	public long newestItemTime;
	/**
	 * Milliseconds; 0 until the subscription's items were synced.
	 */
	public long syncTime;
	public boolean syncExcluded;
	public boolean hidden;
	public boolean imageFit = true;
	public boolean javascript;
	/**
	 * -1 saves no pages offline; otherwise the index of the chosen sub_offline_reading_labels
	 * entry less one.
	 */
	public int offlineContent = -1;
	/**
	 * 0 shows the feed summary, 1 opens the link.
	 */
	public int displayContent;
	/**
	 * As fetched from the service: the uids of the folders the subscription is in.
	 */
	public ArrayList<String> categories;

	public Subscription() {
	}

	public Subscription(Cursor c) {
		id = Item.getLong(c, "_id");
		uid = Item.getString(c, "uid");
		title = Item.getString(c, "title");
		htmlUrl = Item.getString(c, "html_url");
		int i = c.getColumnIndex("icon");
		if (i >= 0)
			icon = c.getBlob(i);
		unreadCount = (int) Item.getLong(c, "unread_count");
		newestItemTime = Item.getLong(c, "newest_item_time");
		syncTime = Item.getLong(c, "sync_time");
		syncExcluded = Item.getLong(c, "sync_excluded") != 0;
		hidden = Item.getLong(c, "hidden") != 0;
		imageFit = Item.getLong(c, "image_fit") != 0;
		javascript = Item.getLong(c, "javascript") != 0;
		offlineContent = (int) Item.getLong(c, "offline_content");
		displayContent = (int) Item.getLong(c, "display_content");
	}

	/**
	 * The favicon, or null when none was stored.
	 */
	public Bitmap getIcon() {
		return (icon == null || icon.length == 0) ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
	}

	/**
	 * The subscription whose column ("_id" or "uid") has this value, or null. Every lookup reads
	 * the whole row, so full makes no difference.
	 */
	public static Subscription getSubBy(Context c, String column, String value, boolean full) {
		List<Subscription> subs = query(c, "SELECT * FROM subscriptions WHERE " + ("uid".equals(column) ? "uid" : "_id") + " = ?", value);
		return subs.isEmpty() ? null : subs.get(0);
	}

	public static Subscription getSubById(Context c, long id, boolean full) {
		return getSubBy(c, "_id", String.valueOf(id), full);
	}

	public static List<Subscription> getSubList(Context c) {
		return query(c, "SELECT * FROM subscriptions ORDER BY title COLLATE NOCASE");
	}

	/**
	 * The subscription added last.
	 */
	public static Subscription getLastSubscription(Context c) {
		List<Subscription> subs = query(c, "SELECT * FROM subscriptions ORDER BY _id DESC LIMIT 1");
		return subs.isEmpty() ? null : subs.get(0);
	}

	static ArrayList<Subscription> query(Context c, String sql, String... args) {
		ArrayList<Subscription> subs = new ArrayList<Subscription>();
		Cursor cursor = ReaderDatabase.get(c).rawQuery(sql, args);
		try {
			while (cursor.moveToNext())
				subs.add(new Subscription(cursor));
		} finally {
			cursor.close();
		}
		return subs;
	}
}
