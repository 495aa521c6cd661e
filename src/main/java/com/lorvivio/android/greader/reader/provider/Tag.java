package com.lorvivio.android.greader.reader.provider;

import android.content.Context;
import android.database.Cursor;

import com.lorvivio.android.greader.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A label, folder or state of the account. uid has the form "user/-/label/<name>" or
 * "user/-/state/com.google/<state>".
 */
public class Tag {

	/**
	 * The starred items.
	 */
	public static final int TYPE_STARRED = 1;
	/**
	 * The service's recommended items.
	 */
	public static final int TYPE_RECOMMENDED = 7;
	/**
	 * A label on items.
	 */
	public static final int TYPE_LABEL = 10;
	/**
	 * A label on subscriptions.
	 */
	public static final int TYPE_FOLDER = 11;

	public long id;
	public String uid;
	public String label;
	public int type = TYPE_LABEL;
	public int unreadCount;
	/**
	 * Milliseconds; 0 until the tag's items were synced.
	 */
	public long syncTime;
	public boolean syncExcluded;
	public boolean hidden;

	public Tag() {
	}

	public Tag(Cursor c) {
		id = Item.getLong(c, "_id");
		uid = Item.getString(c, "uid");
		label = Item.getString(c, "label");
		type = (int) Item.getLong(c, "type");
		unreadCount = (int) Item.getLong(c, "unread_count");
		syncTime = Item.getLong(c, "sync_time");
		syncExcluded = Item.getLong(c, "sync_excluded") != 0;
		hidden = Item.getLong(c, "hidden") != 0;
	}

	public CharSequence toLabel(Context c) {
		return toLabel(c, type, label);
	}

	/**
	 * States show a fixed name; labels and folders their own.
	 */
	static CharSequence toLabel(Context c, int type, String label) {
		switch (type) {
		case TYPE_STARRED:
			return c.getText(R.string.label_starred);
		case TYPE_RECOMMENDED:
			return c.getText(R.string.label_recommended);
		default:
			return label;
		}
	}

	/**
	 * The tag whose column ("_id" or "uid") has this value, or null. Every lookup reads the whole
	 * row, so full makes no difference.
	 */
	public static Tag getTagBy(Context c, String column, String value, boolean full) {
		List<Tag> tags = query(c, "SELECT * FROM tags WHERE " + ("uid".equals(column) ? "uid" : "_id") + " = ?", value);
		return tags.isEmpty() ? null : tags.get(0);
	}

	public static Tag getTagByUid(Context c, String uid, boolean full) {
		return getTagBy(c, "uid", uid, full);
	}

	/**
	 * Folders, labels and states as asked, states first, then by label.
	 */
	public static List<Tag> getTagList(Context c, boolean folders, boolean labels, boolean states) {
		return query(c, "SELECT * FROM tags WHERE (type = " + TYPE_FOLDER + " AND ?) OR (type = " + TYPE_LABEL
				+ " AND ?) OR (type < " + TYPE_LABEL + " AND ?) ORDER BY type, label COLLATE NOCASE", folders ? "1" : "0",
				labels ? "1" : "0", states ? "1" : "0");
	}

	static ArrayList<Tag> query(Context c, String sql, String... args) {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		Cursor cursor = ReaderDatabase.get(c).rawQuery(sql, args);
		try {
			while (cursor.moveToNext())
				tags.add(new Tag(cursor));
		} finally {
			cursor.close();
		}
		return tags;
	}
}
