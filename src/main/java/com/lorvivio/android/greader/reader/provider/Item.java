package com.lorvivio.android.greader.reader.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * One feed item. Times are in seconds. media holds the item's image or enclosure, and mediaType
 * tells which.
 */
public class Item {

	public long id;
	public String uid;
	public long subId;
	public String title;
	public String link;
	public String author;
	public String content;
	public String media;
	public String mediaType;
	public String sharer;
	public long publishedTime;
	public long updatedTime;
	public boolean read;
	public boolean starred;
	public boolean cached;
	public int cachedFormat;
	/**
	 * As fetched from the service: the uid of the item's subscription, and its labels.
	 */
	public String subUid;
	public ArrayList<String> categories;

	public Item() {
	}

	/**
	 * Reads the row the cursor stands on. Columns the cursor lacks keep their defaults.
	 */
	public Item(Cursor c) {
		id = getLong(c, "_id");
		uid = getString(c, "uid");
		subId = getLong(c, "sub_id");
		title = getString(c, "title");
		link = getString(c, "link");
		author = getString(c, "author");
		content = getString(c, "content");
		media = getString(c, "media");
		mediaType = getString(c, "media_type");
		sharer = getString(c, "sharer");
		publishedTime = getLong(c, "published_time");
		updatedTime = getLong(c, "updated_time");
		read = getLong(c, "read") != 0;
		starred = getLong(c, "starred") != 0;
		cached = getLong(c, "cached") != 0;
		cachedFormat = (int) getLong(c, "cached_format");
		if (title == null)
			title = "";
	}

	static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return (i < 0) ? null : c.getString(i);
	}

	static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return (i < 0 || c.isNull(i)) ? 0 : c.getLong(i);
	}

	public boolean hasImage() {
		return media != null && media.length() > 0 && mediaType != null && mediaType.startsWith("image/");
	}

	/**
	 * An enclosure that is not an image: a podcast or a video.
	 */
	public boolean hasMedia() {
		return media != null && media.length() > 0 && !hasImage();
	}

	/**
	 * The URI the item readers are opened with.
	 */
	public static Uri buildSessionUri(String itemId) {
		return Uri.parse("content://com.lorvivio.android.greader.reader/items/" + itemId);
	}

	/**
	 * The item with this _id, or null. The item's tags are read separately
	 * (ReaderManager.getTagsByItemUid), whatever withCategory says.
	 */
	public static Item getItemById(Context c, long id, boolean withCategory) {
		Cursor cursor = ReaderDatabase.get(c).rawQuery("SELECT * FROM items WHERE _id = ?", new String[] { String.valueOf(id) });
		try {
			return cursor.moveToFirst() ? new Item(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * An item cursor that also answers the _id of its current row.
	 */
	public static class FilterCursor extends CursorWrapper {

		public FilterCursor(Cursor cursor) {
			super(cursor);
		}

		public long getId() {
			return getLong(getColumnIndex("_id"));
		}
	}
}
