package com.lorvivio.android.greader.reader.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.ReaderHelper;

import java.util.ArrayList;

/**
 * The app's access to its data: queries and edits of the local database.
 */
public class ReaderManager {

	/**
	 * Subscriptions in getTagListCursor have this type, and their _id moved up by SUB_ID_BASE so
	 * it does not meet a tag's.
	 */
	public static final int TYPE_SUBSCRIPTION = 100;
	private static final long SUB_ID_BASE = 1000000000L;

	private final Context mContext;

	private ReaderManager(Context c) {
		mContext = c.getApplicationContext();
	}

	public static ReaderManager newInstance(Context c) {
		return new ReaderManager(c);
	}

	private SQLiteDatabase db() {
		return ReaderDatabase.get(mContext);
	}

	// ==========================================================================================
	// QUERIES
	// ==========================================================================================

	public static ArrayList<Subscription> getSubs(Context c) {
		return Subscription.query(c, "SELECT * FROM subscriptions ORDER BY title COLLATE NOCASE");
	}

	/**
	 * The labels and folders, which items and subscriptions can be put in.
	 */
	public static ArrayList<Tag> getTags(Context c) {
		return Tag.query(c, "SELECT * FROM tags WHERE type >= ? ORDER BY label COLLATE NOCASE", String.valueOf(Tag.TYPE_LABEL));
	}

	/**
	 * Uids of the folders the subscription is in.
	 */
	public static ArrayList<String> getTagsBySubId(Context c, long subId) {
		return strings(c, "SELECT tag_uid FROM tag2sub WHERE sub_id = ?", String.valueOf(subId));
	}

	/**
	 * Uids of the tags on the item.
	 */
	public static ArrayList<String> getTagsByItemUid(Context c, String itemUid) {
		return strings(c, "SELECT tag_uid FROM item2tag JOIN items ON items._id = item_id WHERE items.uid = ?", itemUid);
	}

	private static ArrayList<String> strings(Context c, String sql, String... args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = ReaderDatabase.get(c).rawQuery(sql, args);
		try {
			while (cursor.moveToNext())
				list.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return list;
	}

	public String getSubTitleById(long subId) {
		ArrayList<String> titles = strings(mContext, "SELECT title FROM subscriptions WHERE _id = ?", String.valueOf(subId));
		return titles.isEmpty() ? null : titles.get(0);
	}

	private static String subFilter(boolean unreadOnly, boolean showHidden) {
		return (unreadOnly ? " AND unread_count > 0" : "") + (showHidden ? "" : " AND hidden = 0");
	}

	public static Loader<Cursor> getSubListLoader(final Context c, final boolean unreadOnly, final boolean hiddenFeeds) {
		return new QueryLoader(c) {
			@Override
			Cursor query() {
				return ReaderDatabase.get(c).rawQuery("SELECT * FROM subscriptions WHERE 1" + subFilter(unreadOnly, hiddenFeeds)
						+ " ORDER BY title COLLATE NOCASE", null);
			}
		};
	}

	/**
	 * The subscriptions in a folder.
	 */
	public static Cursor getSubCursorByTagUid(Context c, String tagUid, boolean unreadOnly, boolean showHidden) {
		return ReaderDatabase.get(c).rawQuery("SELECT subscriptions.* FROM subscriptions JOIN tag2sub ON sub_id = _id WHERE tag_uid = ?"
				+ subFilter(unreadOnly, showHidden) + " ORDER BY title COLLATE NOCASE", new String[] { tagUid });
	}

	/**
	 * Folders, labels, starred and recommended, then the subscriptions in no folder (type
	 * TYPE_SUBSCRIPTION), with the columns Tag2Sub.FilterCursor reads.
	 */
	public static Cursor getTagListCursor(Context c, boolean unreadOnly, boolean showHidden) {
		String filter = subFilter(unreadOnly, showHidden);
		return ReaderDatabase.get(c).rawQuery("SELECT _id, uid, label, type, hidden, unread_count, NULL AS icon, "
				+ "CASE type WHEN " + Tag.TYPE_FOLDER + " THEN 0 WHEN " + Tag.TYPE_LABEL + " THEN 1 WHEN " + Tag.TYPE_STARRED
				+ " THEN 2 ELSE 3 END AS ord FROM tags WHERE type IN (" + Tag.TYPE_FOLDER + ", " + Tag.TYPE_LABEL + ", "
				+ Tag.TYPE_STARRED + ", " + Tag.TYPE_RECOMMENDED + ")" + filter
				+ " UNION ALL SELECT _id + " + SUB_ID_BASE + ", uid, title, " + TYPE_SUBSCRIPTION + ", hidden, unread_count, icon, 4 "
				+ "FROM subscriptions WHERE _id NOT IN (SELECT sub_id FROM tag2sub)" + filter
				+ " ORDER BY ord, label COLLATE NOCASE", null);
	}

	/**
	 * The items the filter selects, in the order Prefs.getItemSortType asks.
	 */
	public static Cursor getItemCursor(Context c, ReaderHelper.ItemFilter f) {
		StringBuilder where = new StringBuilder("1");
		ArrayList<String> args = new ArrayList<String>();
		if (f.sub != null) {
			where.append(" AND sub_id = ?");
			args.add(String.valueOf(f.sub.id));
		} else if (f.tag != null) {
			if (f.tag.type == Tag.TYPE_STARRED) {
				where.append(" AND starred = 1");
			} else {
				where.append((f.tag.type == Tag.TYPE_FOLDER) ? " AND sub_id IN (SELECT sub_id FROM tag2sub WHERE tag_uid = ?)"
						: " AND _id IN (SELECT item_id FROM item2tag WHERE tag_uid = ?)");
				args.add(f.tag.uid);
			}
		} else if (!f.cached && !f.podcast) {
			// hidden subscriptions stay out of "All"
			where.append(" AND sub_id NOT IN (SELECT _id FROM subscriptions WHERE hidden = 1)");
		}
		if (f.cached)
			where.append(" AND cached = 1");
		if (f.podcast)
			where.append(" AND media <> '' AND (media_type IS NULL OR media_type NOT LIKE 'image/%')");
		if (f.unread) {
			where.append(" AND (read = 0 OR read_time >= ?)");
			args.add(String.valueOf(f.readingTime > 0 ? f.readingTime : Long.MAX_VALUE));
		}
		if (f.query != null && f.query.trim().length() > 0) {
			where.append(" AND (title LIKE ? OR content LIKE ?)");
			String like = "%" + f.query.trim() + "%";
			args.add(like);
			args.add(like);
		}
		String order = (Prefs.getItemSortType(c) == 2) ? "ASC" : "DESC";
		return ReaderDatabase.get(c).rawQuery("SELECT * FROM items WHERE " + where + " ORDER BY updated_time " + order + ", _id "
				+ order, args.toArray(new String[args.size()]));
	}

	public static Loader<Cursor> getItemLoader(final Context c, final ReaderHelper.ItemFilter f) {
		return new QueryLoader(c) {
			@Override
			Cursor query() {
				return getItemCursor(c, f);
			}
		};
	}

	/**
	 * Runs its query in the background and owns the cursors it delivers: each one is closed when
	 * the next arrives or the loader is reset.
	 */
	abstract static class QueryLoader extends AsyncTaskLoader<Cursor> {
		private Cursor mCursor;

		QueryLoader(Context c) {
			super(c);
		}

		abstract Cursor query();

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = query();
			cursor.getCount();
			return cursor;
		}

		@Override
		public void deliverResult(Cursor cursor) {
			if (isReset()) {
				if (cursor != null)
					cursor.close();
				return;
			}
			Cursor old = mCursor;
			mCursor = cursor;
			if (isStarted())
				super.deliverResult(cursor);
			if (old != null && old != cursor && !old.isClosed())
				old.close();
		}

		@Override
		protected void onStartLoading() {
			if (mCursor != null)
				deliverResult(mCursor);
			if (takeContentChanged() || mCursor == null)
				forceLoad();
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		public void onCanceled(Cursor cursor) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
			mCursor = null;
		}
	}

	// ==========================================================================================
	// LOCAL EDITS
	// ==========================================================================================

	public void editSubscription(Subscription sub, String title, boolean syncExcluded, boolean hidden, boolean imageFit,
			boolean javascript, int offlineContent, int displayContent) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("sync_excluded", syncExcluded);
		values.put("hidden", hidden);
		values.put("image_fit", imageFit);
		values.put("javascript", javascript);
		values.put("offline_content", offlineContent);
		values.put("display_content", displayContent);
		db().update("subscriptions", values, "_id = ?", new String[] { String.valueOf(sub.id) });
		sub.title = title;
		sub.syncExcluded = syncExcluded;
		sub.hidden = hidden;
		sub.imageFit = imageFit;
		sub.javascript = javascript;
		sub.offlineContent = offlineContent;
		sub.displayContent = displayContent;
	}

	/**
	 * Stores the new label locally; syncEditTag renames the tag on the service.
	 */
	public void editTag(Tag tag, String label, boolean syncExcluded, boolean hidden) {
		ContentValues values = new ContentValues();
		values.put("label", label);
		values.put("sync_excluded", syncExcluded);
		values.put("hidden", hidden);
		db().update("tags", values, "_id = ?", new String[] { String.valueOf(tag.id) });
		tag.label = label;
		tag.syncExcluded = syncExcluded;
		tag.hidden = hidden;
	}

	/**
	 * Marks whether the item's page is saved offline.
	 */
	public void editAsCached(long itemId, int cachedFormat, boolean cached) {
		ContentValues values = new ContentValues();
		values.put("cached", cached);
		values.put("cached_format", cachedFormat);
		db().update("items", values, "_id = ?", new String[] { String.valueOf(itemId) });
	}

	/**
	 * Empties the database. The next sync fetches everything again.
	 */
	public void cleanUp() {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (String table : new String[] { "item2tag", "items", "tag2sub", "tags", "subscriptions" })
				db.delete(table, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Prefs.setUnreadCount(mContext, 0);
		Prefs.setLastSyncTime(mContext, 0);
	}
}
