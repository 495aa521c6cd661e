package com.lorvivio.android.greader.reader.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.lorvivio.android.greader.reader.GoogleReaderClient;
import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.ReaderClient;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's access to its data: queries and edits of the local database, and the sync of it
 * with the reader service. Network edits change the local database only after the service
 * accepted them.
 */
public class ReaderManager {

	/**
	 * Subscriptions in getTagListCursor have this type, and their _id moved up by SUB_ID_BASE so
	 * it does not meet a tag's.
	 */
	public static final int TYPE_SUBSCRIPTION = 100;
	private static final long SUB_ID_BASE = 1000000000L;

	private static final String TAG = "ReaderManager";

	private final Context mContext;
	private ReaderClient mClient;

	private ReaderManager(Context c) {
		mContext = c.getApplicationContext();
	}

	public static ReaderManager newInstance(Context c) {
		return new ReaderManager(c);
	}

	private SQLiteDatabase db() {
		return ReaderDatabase.get(mContext);
	}

	public ReaderClient getClient() {
		if (mClient == null)
			mClient = new GoogleReaderClient(mContext);
		return mClient;
	}

	private void notifyChanged() {
		mContext.sendBroadcast(new Intent(ReaderHelper.ACTION_UNREAD_MODIFIED));
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = String.valueOf(values[i]);
		return args;
	}

	private long idOf(String table, String uid) {
		ArrayList<String> ids = strings(mContext, "SELECT _id FROM " + table + " WHERE uid = ?", uid);
		return ids.isEmpty() ? 0 : Long.parseLong(ids.get(0));
	}

	// ==========================================================================================
	// QUERIES
	// ==========================================================================================

	public static ArrayList<Subscription> getSubs(Context c) {
		return Subscription.query(c, "SELECT * FROM subscriptions ORDER BY title COLLATE NOCASE");
	}

	/**
	 * The subscriptions a sync fetches: those not left out of sync, themselves or by a folder.
	 */
	public static ArrayList<Subscription> getSyncedSubs(Context c) {
		return Subscription.query(c, "SELECT * FROM subscriptions WHERE sync_excluded = 0 AND _id NOT IN "
				+ "(SELECT sub_id FROM tag2sub JOIN tags ON uid = tag_uid WHERE sync_excluded = 1) ORDER BY title COLLATE NOCASE");
	}

	/**
	 * The subscription's items whose page is not saved yet.
	 */
	public static long[] getUncachedItemIds(Context c, long subId) {
		ArrayList<String> ids = strings(c, "SELECT _id FROM items WHERE sub_id = ? AND cached = 0", String.valueOf(subId));
		long[] array = new long[ids.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = Long.parseLong(ids.get(i));
		return array;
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

	// ==========================================================================================
	// SYNC
	// ==========================================================================================

	/**
	 * Tags, subscriptions (with their folders and favicons) and unread counts.
	 */
	public void syncReaderLists(long time) throws IOException, ReaderException {
		syncTagList();
		syncSubLists(time);
		updateUnreadCounts();
	}

	private void syncTagList() throws IOException, ReaderException {
		getClient().handleTagList(new ReaderClient.TagListHandler() {
			public void tags(List<Tag> tags) {
				SQLiteDatabase db = db();
				db.beginTransaction();
				try {
					Set<String> uids = new HashSet<String>();
					for (Tag tag : tags) {
						uids.add(tag.uid);
						ensureTag(tag.uid, tag.label, tag.type);
					}
					for (Tag tag : Tag.query(mContext, "SELECT * FROM tags"))
						if (!uids.contains(tag.uid))
							deleteTag(tag.uid);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}, 0);
	}

	/**
	 * Adds the tag when it is not stored yet.
	 */
	private void ensureTag(String uid, String label, int type) {
		if (idOf("tags", uid) == 0) {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			values.put("label", label);
			values.put("type", type);
			db().insert("tags", null, values);
		}
	}

	private void deleteTag(String uid) {
		db().delete("tags", "uid = ?", args(uid));
		db().delete("tag2sub", "tag_uid = ?", args(uid));
		db().delete("item2tag", "tag_uid = ?", args(uid));
	}

	/**
	 * The subscriptions and the folders they are in; labels that hold subscriptions are folders.
	 * Subscriptions gone from the service are deleted with their items. Favicons are fetched for
	 * the subscriptions that have none.
	 */
	public void syncSubLists(long time) throws IOException, ReaderException {
		final List<Subscription> noIcon = new ArrayList<Subscription>();
		getClient().handleSubList(new ReaderClient.SubListHandler() {
			public void subscriptions(List<Subscription> subs) {
				SQLiteDatabase db = db();
				db.beginTransaction();
				try {
					Set<String> uids = new HashSet<String>();
					for (Subscription sub : subs) {
						uids.add(sub.uid);
						ContentValues values = new ContentValues();
						values.put("title", sub.title);
						values.put("html_url", sub.htmlUrl);
						sub.id = idOf("subscriptions", sub.uid);
						if (sub.id == 0) {
							values.put("uid", sub.uid);
							sub.id = db.insert("subscriptions", null, values);
						} else {
							db.update("subscriptions", values, "_id = ?", args(sub.id));
						}
						db.delete("tag2sub", "sub_id = ?", args(sub.id));
						for (String folder : sub.categories) {
							ensureTag(folder, folder.substring(folder.lastIndexOf('/') + 1), Tag.TYPE_FOLDER);
							db.execSQL("INSERT OR IGNORE INTO tag2sub (tag_uid, sub_id) VALUES (?, ?)", args(folder, sub.id));
						}
					}
					for (Subscription sub : getSubs(mContext)) {
						if (!uids.contains(sub.uid))
							deleteSub(sub.id);
						else if (sub.icon == null)
							noIcon.add(sub);
					}
					db.execSQL("UPDATE tags SET type = CASE WHEN uid IN (SELECT tag_uid FROM tag2sub) THEN ? ELSE ? END WHERE type >= ?",
							args(Tag.TYPE_FOLDER, Tag.TYPE_LABEL, Tag.TYPE_LABEL));
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}, time);
		for (Subscription sub : noIcon) {
			try {
				ContentValues values = new ContentValues();
				values.put("icon", getClient().getFavicon(sub));
				db().update("subscriptions", values, "_id = ?", args(sub.id));
			} catch (Exception e) {
				Log.w(TAG, "no favicon for " + sub.uid + ": " + e);
			}
		}
	}

	private void deleteSub(long subId) {
		db().delete("item2tag", "item_id IN (SELECT _id FROM items WHERE sub_id = ?)", args(subId));
		db().delete("items", "sub_id = ?", args(subId));
		db().delete("tag2sub", "sub_id = ?", args(subId));
		db().delete("subscriptions", "_id = ?", args(subId));
	}

	/**
	 * Fetches up to limit of the subscription's newest items.
	 */
	public void syncSubItems(Subscription sub, long time, boolean excludeRead, int limit) throws IOException, ReaderException {
		syncItems(sub.uid, limit, excludeRead, null);
		db().execSQL("UPDATE subscriptions SET sync_time = ? WHERE _id = ?", args(time, sub.id));
	}

	/**
	 * Reads a stream's items, newest first, limit at a time; with all it follows the
	 * continuation to the end.
	 */
	public abstract static class StreamHandler implements ReaderClient.ItemListHandler {
		private final String mStream;
		private final int mLimit;
		private final boolean mAll;
		private final boolean mExcludeRead;

		public StreamHandler(String stream, int limit, boolean all, boolean excludeRead) {
			mStream = stream;
			mLimit = limit;
			mAll = all;
			mExcludeRead = excludeRead;
		}

		public long getStartTime() {
			return 0;
		}

		public boolean isNewer() {
			return true;
		}

		public String getSubUid() {
			return mStream;
		}

		public boolean isContinuation() {
			return mAll;
		}

		public int getLimit() {
			return mLimit;
		}

		public boolean isExcludeRead() {
			return mExcludeRead;
		}

		public List<String> excludeSubs() {
			return null;
		}

		public boolean requestStop() {
			return !mAll;
		}
	}

	/**
	 * Fetches the stream's newest items, limit of them; with linkTag each item is put under that
	 * tag.
	 */
	void syncItems(String stream, int limit, boolean excludeRead, final String linkTag) throws IOException, ReaderException {
		getClient().handleItemList(new StreamHandler(stream, limit, false, excludeRead) {
			public void items(List<Item> items) {
				if (linkTag != null)
					for (Item item : items)
						item.categories.add(linkTag);
				storeItems(items);
			}
		}, 0);
	}

	/**
	 * Adds new items and brings known ones up to date. A read item is never made unread again
	 * here: its read state may not have reached the service yet.
	 */
	void storeItems(List<Item> items) {
		SQLiteDatabase db = db();
		Map<String, Long> subIds = new HashMap<String, Long>();
		db.beginTransaction();
		try {
			for (Item item : items) {
				Long subId = subIds.get(item.subUid);
				if (subId == null)
					subIds.put(item.subUid, subId = (item.subUid == null) ? 0 : idOf("subscriptions", item.subUid));
				ContentValues values = new ContentValues();
				values.put("title", item.title);
				values.put("link", item.link);
				values.put("author", item.author);
				values.put("content", item.content);
				values.put("media", item.media);
				values.put("media_type", item.mediaType);
				values.put("published_time", item.publishedTime);
				values.put("updated_time", item.updatedTime);
				values.put("starred", item.starred);
				item.id = idOf("items", item.uid);
				if (item.id == 0) {
					values.put("uid", item.uid);
					values.put("sub_id", subId);
					values.put("read", item.read);
					item.id = db.insert("items", null, values);
				} else {
					db.update("items", values, "_id = ?", args(item.id));
					if (item.read)
						db.execSQL("UPDATE items SET read = 1 WHERE _id = ?", args(item.id));
				}
				db.delete("item2tag", "item_id = ?", args(item.id));
				for (String label : item.categories) {
					if (label.startsWith(GoogleReaderClient.LABEL))
						ensureTag(label, label.substring(GoogleReaderClient.LABEL.length()), Tag.TYPE_LABEL);
					db.execSQL("INSERT OR IGNORE INTO item2tag (item_id, tag_uid) VALUES (?, ?)", args(item.id, label));
				}
				db.execSQL("UPDATE subscriptions SET newest_item_time = MAX(newest_item_time, ?) WHERE _id = ?",
						args(item.updatedTime, subId));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores a tag that is not stored yet (such as the recommended items) and fetches its
	 * items. Failures are logged.
	 */
	public void syncTag(Tag tag, long time) {
		try {
			ensureTag(tag.uid, tag.label, tag.type);
			ContentValues values = new ContentValues();
			values.put("hidden", tag.hidden);
			values.put("sync_time", time);
			db().update("tags", values, "uid = ?", args(tag.uid));
			tag.id = idOf("tags", tag.uid);
			// the service does not name the recommended state among an item's tags
			if (!tag.syncExcluded)
				syncItems(tag.uid, 20, false, (tag.type == Tag.TYPE_RECOMMENDED) ? tag.uid : null);
			tag.syncTime = time;
		} catch (Exception e) {
			Log.w(TAG, "sync of " + tag.uid + " failed: " + e);
		}
	}

	/**
	 * Takes the unread counts from the service. Failures are logged.
	 */
	public void updateUnreads() {
		try {
			updateUnreadCounts();
		} catch (Exception e) {
			Log.w(TAG, "unread counts not updated: " + e);
		}
	}

	private void updateUnreadCounts() throws IOException, ReaderException {
		getClient().handleUnreadCount(new ReaderClient.UnreadCountHandler() {
			public void unreadCounts(List<ReaderClient.Unread> counts) {
				SQLiteDatabase db = db();
				db.beginTransaction();
				try {
					int total = 0;
					db.execSQL("UPDATE subscriptions SET unread_count = 0");
					db.execSQL("UPDATE tags SET unread_count = 0");
					for (ReaderClient.Unread u : counts) {
						if (u.id.equals(GoogleReaderClient.READING_LIST))
							total = u.count;
						db.execSQL("UPDATE subscriptions SET unread_count = ?, newest_item_time = MAX(newest_item_time, ?) WHERE uid = ?",
								args(u.count, u.newestTime, u.id));
						db.execSQL("UPDATE tags SET unread_count = ? WHERE uid = ?", args(u.count, u.id));
					}
					Prefs.setUnreadCount(mContext, total);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}, 0);
		notifyChanged();
	}

	// ==========================================================================================
	// READ STATE
	// ==========================================================================================

	/**
	 * Marks one item read or unread locally, with the unread counts of its subscription, its
	 * folders and labels, and the total. False when it already was.
	 */
	private boolean setRead(long id, boolean read) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT sub_id, read, starred FROM items WHERE _id = ?", args(id));
		long subId;
		boolean starred;
		try {
			if (!c.moveToFirst() || (c.getInt(1) != 0) == read)
				return false;
			subId = c.getLong(0);
			starred = c.getInt(2) != 0;
		} finally {
			c.close();
		}
		db.execSQL("UPDATE items SET read = ?, read_time = ? WHERE _id = ?", args(read ? 1 : 0, read ? System.currentTimeMillis() : 0, id));
		int d = read ? -1 : 1;
		db.execSQL("UPDATE subscriptions SET unread_count = MAX(0, unread_count + ?) WHERE _id = ?", args(d, subId));
		db.execSQL("UPDATE tags SET unread_count = MAX(0, unread_count + ?) WHERE uid IN (SELECT tag_uid FROM tag2sub WHERE sub_id = ?) "
				+ "OR uid IN (SELECT tag_uid FROM item2tag WHERE item_id = ?) OR (type = ? AND ?)", args(d, subId, id, Tag.TYPE_STARRED,
				starred ? 1 : 0));
		return true;
	}

	/**
	 * Marks items read and unread locally, then (with sync) on the service; keptUnread keeps the
	 * unread ones from being marked read by age there.
	 */
	public void markAsRead(long[] readIds, long[] unreadIds, boolean keptUnread, boolean sync) throws IOException,
			ReaderException {
		SQLiteDatabase db = db();
		int changed = 0;
		db.beginTransaction();
		try {
			for (int i = 0; readIds != null && i < readIds.length; i++)
				changed -= setRead(readIds[i], true) ? 1 : 0;
			for (int i = 0; unreadIds != null && i < unreadIds.length; i++)
				changed += setRead(unreadIds[i], false) ? 1 : 0;
			Prefs.setUnreadCount(mContext, Math.max(0, Prefs.getUnreadCount(mContext) + changed));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChanged();
		if (sync) {
			syncAsRead(readIds);
			String[][] unread = uidsOf(unreadIds);
			if (unread != null)
				getClient().editItemTag(unread[0], keptUnread ? new String[] { GoogleReaderClient.KEPT_UNREAD } : null,
						new String[] { GoogleReaderClient.READ }, unread[1]);
		}
	}

	/**
	 * markAsRead in the background; a failure is shown as a toast.
	 */
	public void markAsReadTask(final long[] readIds, final long[] unreadIds, final boolean keptUnread, final boolean sync) {
		new Thread() {
			@Override
			public void run() {
				try {
					markAsRead(readIds, unreadIds, keptUnread, sync);
				} catch (Exception e) {
					ReaderHelper.showToast(mContext, e.getLocalizedMessage());
				}
			}
		}.start();
	}

	/**
	 * The uids of the items (those read locally, with readOnly) and of their subscriptions, or
	 * null for none.
	 */
	private String[][] uidsOf(long[] itemIds, boolean readOnly) {
		List<String> items = new ArrayList<String>(), subs = new ArrayList<String>();
		for (int i = 0; itemIds != null && i < itemIds.length; i++) {
			Cursor c = db().rawQuery("SELECT items.uid, subscriptions.uid FROM items LEFT JOIN subscriptions ON sub_id = subscriptions._id "
					+ "WHERE items._id = ?" + (readOnly ? " AND read = 1" : ""), args(itemIds[i]));
			try {
				if (c.moveToFirst()) {
					items.add(c.getString(0));
					subs.add(c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		return items.isEmpty() ? null : new String[][] { items.toArray(new String[0]), subs.toArray(new String[0]) };
	}

	private String[][] uidsOf(long[] itemIds) {
		return uidsOf(itemIds, false);
	}

	/**
	 * Sends the read state of the items that are read locally; those marked unread since (kept
	 * unread) are left out.
	 */
	public void syncAsRead(long[] itemIds) throws IOException, ReaderException {
		String[][] uids = uidsOf(itemIds, true);
		if (uids != null)
			getClient().editItemTag(uids[0], new String[] { GoogleReaderClient.READ }, null, uids[1]);
	}

	private void markAllAsRead(ReaderHelper.ItemFilter filter, String stream, long time, boolean all) {
		ReaderHelper.markAll = true;
		filter.unread = true;
		List<Long> ids = new ArrayList<Long>();
		Cursor c = getItemCursor(mContext, filter);
		try {
			while (c.moveToNext()) {
				Item item = new Item(c);
				if (all || item.updatedTime * 1000L <= time)
					ids.add(item.id);
			}
		} finally {
			c.close();
		}
		long[] array = new long[ids.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = ids.get(i);
		try {
			markAsRead(array, null, false, false);
			getClient().markAllAsRead(stream, null, time);
		} catch (Exception e) {
			ReaderHelper.showToast(mContext, e.getLocalizedMessage());
		}
	}

	/**
	 * Marks every item of the account read: all of them, or (all false) those older than time.
	 */
	public void syncMarkAllAsRead(long time, boolean all) {
		markAllAsRead(new ReaderHelper.ItemFilter(), GoogleReaderClient.READING_LIST, time, all);
	}

	public void syncMarkAllAsRead(Subscription sub, long time, boolean all) {
		ReaderHelper.ItemFilter filter = new ReaderHelper.ItemFilter();
		filter.sub = sub;
		markAllAsRead(filter, sub.uid, time, all);
	}

	public void syncMarkAllAsRead(Tag tag, long time, boolean all) {
		ReaderHelper.ItemFilter filter = new ReaderHelper.ItemFilter();
		filter.tag = tag;
		markAllAsRead(filter, tag.uid, time, all);
	}

	/**
	 * Stars or unstars the item at once; the service is told in the background.
	 */
	public void editItemStar(final Item item, final boolean starred) {
		ContentValues values = new ContentValues();
		values.put("starred", starred);
		db().update("items", values, "_id = ?", args(item.id));
		item.starred = starred;
		notifyChanged();
		new Thread() {
			@Override
			public void run() {
				try {
					String[][] uids = uidsOf(new long[] { item.id });
					String[] star = { GoogleReaderClient.STARRED };
					getClient().editItemTag(uids[0], starred ? star : null, starred ? null : star, uids[1]);
				} catch (Exception e) {
					ReaderHelper.showToast(mContext, e.getLocalizedMessage());
				}
			}
		}.start();
	}

	// ==========================================================================================
	// FOLDERS AND LABELS
	// ==========================================================================================

	/**
	 * A tag uid as given, or the uid of the label with this name.
	 */
	private static String toTagUid(String uidOrLabel) {
		return uidOrLabel.startsWith("user/") ? uidOrLabel : GoogleReaderClient.LABEL + uidOrLabel.trim();
	}

	private static void check(boolean accepted, String what) throws ReaderException {
		if (!accepted)
			throw new ReaderException(what + " refused");
	}

	/**
	 * Puts the subscription in the folder, made when a name is given that is no folder yet.
	 */
	public void addFolder(Subscription sub, String tagUidOrLabel) throws IOException, ReaderException {
		String uid = toTagUid(tagUidOrLabel);
		check(getClient().editSubscription(sub.uid, null, uid, GoogleReaderClient.EDIT, 0), "add folder");
		ensureTag(uid, uid.substring(GoogleReaderClient.LABEL.length()), Tag.TYPE_FOLDER);
		db().execSQL("UPDATE tags SET type = ? WHERE uid = ?", args(Tag.TYPE_FOLDER, uid));
		db().execSQL("INSERT OR IGNORE INTO tag2sub (tag_uid, sub_id) VALUES (?, ?)", args(uid, sub.id));
	}

	public void removeFolder(Subscription sub, String tagUid) throws IOException, ReaderException {
		check(getClient().editSubscription(sub.uid, null, tagUid, GoogleReaderClient.REMOVE_LABEL, 0), "remove folder");
		db().delete("tag2sub", "tag_uid = ? AND sub_id = ?", args(tagUid, sub.id));
	}

	public void addFolders(Subscription sub, String[] tagUids) throws IOException, ReaderException {
		for (String uid : tagUids)
			addFolder(sub, uid);
	}

	public void removeFolders(Subscription sub, String[] tagUids) throws IOException, ReaderException {
		for (String uid : tagUids)
			removeFolder(sub, uid);
	}

	/**
	 * A new folder, holding the subscription.
	 */
	public void newFolder(Subscription sub, String label) throws IOException, ReaderException {
		addFolder(sub, label);
	}

	/**
	 * Puts the label on the item, made when a name is given that is no label yet.
	 */
	public void addTag(Item item, String tagUidOrLabel) throws IOException, ReaderException {
		String uid = toTagUid(tagUidOrLabel);
		String[][] uids = uidsOf(new long[] { item.id });
		check(getClient().editItemTag(uids[0], new String[] { uid }, null, uids[1]), "add label");
		ensureTag(uid, uid.substring(GoogleReaderClient.LABEL.length()), Tag.TYPE_LABEL);
		db().execSQL("INSERT OR IGNORE INTO item2tag (item_id, tag_uid) VALUES (?, ?)", args(item.id, uid));
	}

	public void removeTag(Item item, String tagUid) throws IOException, ReaderException {
		String[][] uids = uidsOf(new long[] { item.id });
		check(getClient().editItemTag(uids[0], null, new String[] { tagUid }, uids[1]), "remove label");
		db().delete("item2tag", "item_id = ? AND tag_uid = ?", args(item.id, tagUid));
	}

	public void addTags(Item item, String[] tagUids) throws IOException, ReaderException {
		for (String uid : tagUids)
			addTag(item, uid);
	}

	public void removeTags(Item item, String[] tagUids) throws IOException, ReaderException {
		for (String uid : tagUids)
			removeTag(item, uid);
	}

	/**
	 * A new label, put on the item.
	 */
	public void newLabel(Item item, String label) throws IOException, ReaderException {
		addTag(item, label);
	}

	/**
	 * Renames the tag on the service when its label changed (editTag stored it locally), and
	 * moves its links to the new uid.
	 */
	public void syncEditTag(Tag tag, String label) throws IOException, ReaderException {
		if (!tag.uid.startsWith(GoogleReaderClient.LABEL))
			return;
		String old = tag.uid.substring(GoogleReaderClient.LABEL.length());
		if (old.equals(label))
			return;
		check(getClient().renameTag(tag.uid, old, label), "rename");
		String uid = GoogleReaderClient.LABEL + label;
		db().execSQL("UPDATE tags SET uid = ?, label = ? WHERE uid = ?", args(uid, label, tag.uid));
		db().execSQL("UPDATE tag2sub SET tag_uid = ? WHERE tag_uid = ?", args(uid, tag.uid));
		db().execSQL("UPDATE item2tag SET tag_uid = ? WHERE tag_uid = ?", args(uid, tag.uid));
		tag.uid = uid;
		tag.label = label;
		notifyChanged();
	}

	/**
	 * Deletes the tag on the service and here.
	 */
	public void disableTag(Tag tag) throws IOException, ReaderException {
		check(getClient().disableTag(tag.uid, tag.label), "delete");
		deleteTag(tag.uid);
		notifyChanged();
	}

	// ==========================================================================================
	// SUBSCRIPTIONS
	// ==========================================================================================

	/**
	 * Subscribes to the feed. Its items come with the next sync of it.
	 */
	public void subscribeFeed(String title, String url, Long time) throws IOException, ReaderException {
		String uid = "feed/" + url;
		check(getClient().editSubscription(uid, title, null, GoogleReaderClient.SUBSCRIBE, (time == null) ? 0 : time), "subscribe");
		if (idOf("subscriptions", uid) == 0) {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			values.put("title", title);
			db().insert("subscriptions", null, values);
		}
	}

	/**
	 * Unsubscribes and deletes the subscription with its items.
	 */
	public void unsubscribeFeed(long subId, String title, String feedUrl, long time) throws IOException, ReaderException {
		check(getClient().editSubscription("feed/" + feedUrl, title, null, GoogleReaderClient.UNSUBSCRIBE, time), "unsubscribe");
		Subscription sub = Subscription.getSubById(mContext, subId, false);
		if (sub != null)
			Prefs.setUnreadCount(mContext, Math.max(0, Prefs.getUnreadCount(mContext) - sub.unreadCount));
		deleteSub(subId);
		notifyChanged();
	}

	/**
	 * Sends the subscription's title, and puts it in (or with remove, out of) the folder when
	 * one is given.
	 */
	public void syncEditSubscription(Subscription sub, String title, String tagUid, boolean remove) throws IOException,
			ReaderException {
		check(getClient().editSubscription(sub.uid, title, tagUid, remove ? GoogleReaderClient.REMOVE_LABEL
				: GoogleReaderClient.EDIT, 0), "edit");
	}
}
