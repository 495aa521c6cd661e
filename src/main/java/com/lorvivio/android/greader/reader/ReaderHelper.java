package com.lorvivio.android.greader.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;

/**
 * State shared by the screens, and the helpers they call.
 */
public class ReaderHelper {

	public static final String ACTION_UNREAD_MODIFIED = "com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED";

	/**
	 * Offline copies of item pages, one folder per item uid, under external storage.
	 */
	public static final String PATH_CACHED_ITEM = "gReader/cache/";

	/**
	 * True on a large screen, where the tablet screens show lists and items side by side.
	 */
	public static boolean dualPane = false;
	public static boolean isDarkTheme = false;
	public static boolean isSyncing = false;
	public static boolean showRichArticleList = true;
	/**
	 * Set after a mark-all in dual pane, so the sub list moves on to the next subscription.
	 */
	public static boolean markAll = false;
	/**
	 * 1 newest first, 2 oldest first; mirrors Prefs.getItemSortType.
	 */
	public static int mItemOrderType = 1;
	public static boolean subUnreadOnly = false;
	public static boolean subHiddenFeeds = true;

	/**
	 * The items the lists and readers show.
	 */
	public static ItemFilter itemFilter = new ItemFilter();

	public static class ItemFilter {
		/**
		 * The subscription shown, or null.
		 */
		public Subscription sub;
		/**
		 * The tag or folder shown, or null. With neither, all items are shown.
		 */
		public Tag tag;
		public boolean unread;
		/**
		 * Only items with a page saved offline.
		 */
		public boolean cached;
		/**
		 * Only items with a podcast or video.
		 */
		public boolean podcast;
		/**
		 * Text the title or content must hold; null or empty for none.
		 */
		public String query;
		/**
		 * When the user started reading (ms). Items read since then stay in an unread-only list,
		 * so it does not shrink under the reader; -1 or 0 keeps none.
		 */
		public long readingTime = -1;
		/**
		 * The reader's position in the list, for the list to scroll to when updatePosition is
		 * set.
		 */
		public int position;
		public boolean updatePosition;

		public void clearSubTag() {
			sub = null;
			tag = null;
		}

		/**
		 * Takes markedCount items off the unread count of the subscription or tag shown, and
		 * tells the screens to reload.
		 */
		public void refreshUnreadCount(Context c, int markedCount) {
			if (sub != null)
				sub.unreadCount = Math.max(0, sub.unreadCount - markedCount);
			if (tag != null)
				tag.unreadCount = Math.max(0, tag.unreadCount - markedCount);
			c.sendBroadcast(new Intent(ACTION_UNREAD_MODIFIED));
		}

		/**
		 * Writes what the screens' InitTasks read back after a restart. unreadOnly is written
		 * only when set, because the item reader takes its presence as true.
		 */
		public Bundle saveItemFilterState(Bundle b) {
			if (sub != null)
				b.putLong("subId", sub.id);
			if (tag != null)
				b.putString("tagUid", tag.uid);
			b.putBoolean("cachedItems", cached);
			b.putBoolean("podcastItems", podcast);
			if (unread)
				b.putBoolean("unreadOnly", true);
			return b;
		}

		public Bundle saveReadingTime(Bundle b) {
			b.putLong("readingTime", readingTime);
			return b;
		}
	}

	/**
	 * Shows the text as a toast on the main thread, from any thread.
	 */
	public static void showToast(final Context c, final CharSequence text) {
		if (c == null || text == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(c.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Logs disk and network access on the main thread.
	 */
	public static void startStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
	}

	public static void setDarkTheme(boolean dark) {
		isDarkTheme = dark;
	}

	public static void onActivityCreateSetTheme(Activity activity) {
		activity.setTheme(isDarkTheme ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);
	}

	/**
	 * Labels the service keeps itself (states such as starred): they cannot be renamed or
	 * deleted.
	 */
	public static boolean isSystemLabel(Tag tag) {
		return tag.type < Tag.TYPE_LABEL;
	}

	public static void deleteOfflineCache() {
		IOUtilities.deleteDirectory(new File(Environment.getExternalStorageDirectory(), PATH_CACHED_ITEM));
	}

	public static void deleteImageCache() {
		IOUtilities.deleteDirectory(new File(ReaderAPI.CACHE_IMAGE_PATH));
	}
}
