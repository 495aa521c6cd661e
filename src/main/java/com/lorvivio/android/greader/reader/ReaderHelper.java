package com.lorvivio.android.greader.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.phone.HomeActivity;
import com.lorvivio.android.greader.reader.ui.phone.ItemListActivity;
import com.lorvivio.android.greader.reader.ui.tablet.HomeMultiPaneActivity;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * State shared by the screens, and the helpers they call.
 */
public class ReaderHelper {

	private static final String ACTION = "com.lorvivio.android.greader.reader.action.";
	public static final String ACTION_UNREAD_MODIFIED = ACTION + "UNREAD_MODIFIED";
	public static final String ACTION_SYNC_SUBS_FINISHED = ACTION + "SYNC_SUBS_FINISHED";
	public static final String ACTION_SYNC_FINISHED = ACTION + "SYNC_FINISHED";
	public static final String ACTION_STOP_SYNC_ERROR = ACTION + "STOP_SYNC_ERROR";
	public static final String ACTION_FULLSCREEN = ACTION + "FULLSCREEN";
	public static final String ACTION_DOWNLOADING_UPDATED = ACTION + "ACTION_DOWNLOADING_UPDATED";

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

		/**
		 * The saved pages, podcasts, starred and recommended items show read items too.
		 */
		public boolean showsReadItems() {
			return cached || podcast || (tag != null && (tag.type == Tag.TYPE_STARRED || tag.type == Tag.TYPE_RECOMMENDED));
		}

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

	public static void showKeyboard(Context c, View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		else
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private static void start(Context c, Intent intent) {
		if (!(c instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	public static void openInBrowser(Context c, String url) {
		start(c, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the file in the app that shows its type.
	 */
	public static void openFile(Context c, File file) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		openFile(c, file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
	}

	public static void openFile(Context c, File file, String mimeType) {
		start(c, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimeType));
	}

	/**
	 * Plays the media from its address, without saving it.
	 */
	public static void openStream(Context c, String url, String mimeType) {
		start(c, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType));
	}

	/**
	 * Downloads the media into targetFileName in the background, then says so;
	 * ACTION_DOWNLOADING_UPDATED tells the lists.
	 */
	public static void downloadMedia(Context context, final String url, final String targetFileName, String mimeType) {
		final Context c = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				File file = new File(targetFileName);
				try {
					IOUtilities.download(url, file);
					showToast(c, c.getString(R.string.download_finished, file.getName()));
				} catch (Exception e) {
					showToast(c, e.getLocalizedMessage());
				}
				c.sendBroadcast(new Intent(ACTION_DOWNLOADING_UPDATED));
			}
		}.start();
	}

	/**
	 * A downloaded file's name as the media was called (getDownloadMediaFileName's hash left
	 * out).
	 */
	public static String getMediaName(String fileName) {
		return fileName.replaceFirst("_[0-9a-f]{1,8}(\\.[^.]*)?$", "$1");
	}

	/**
	 * An e-mail to the developer, in the mail app the user picks.
	 */
	public static void sendFeedback(Context c) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + c.getString(R.string.feedback_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.app_name) + " feedback");
		start(c, Intent.createChooser(intent, c.getText(R.string.feedback_send)));
	}

	public static int getBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Prefs.getItemPluginState as the web view takes it: 0 on demand, 1 on, 2 off.
	 */
	public static WebSettings.PluginState getPluginState(int state) {
		return (state == 1) ? WebSettings.PluginState.ON : (state == 2) ? WebSettings.PluginState.OFF : WebSettings.PluginState.ON_DEMAND;
	}

	/**
	 * Offers the item's title and link to the apps that take shared text.
	 */
	public static void sendTo(Context c, Item item) {
		send(c, item.title, item.link);
	}

	public static void sendTo(Context c, String link) {
		send(c, null, link);
	}

	private static void send(Context c, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (subject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		start(c, Intent.createChooser(intent, null));
	}

	/**
	 * Back to the subscription list, closing the screens above it.
	 */
	public static void goHome(Activity activity) {
		Intent intent = new Intent(activity, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * The items of all subscriptions: in the item list beside the subscriptions in dual pane,
	 * else in ItemListActivity.
	 */
	public static void startItemActivity(Context c) {
		startItemActivityBySub(c, null);
	}

	public static void startItemActivityBySub(Context c, Subscription sub) {
		ItemFilter filter = new ItemFilter();
		filter.sub = sub;
		startItemActivity(c, filter);
	}

	/**
	 * The items of the filter's subscription or tag, or its saved pages or podcasts, opened with
	 * the keys saveItemFilterState writes.
	 */
	public static void startItemActivity(Context c, ItemFilter filter) {
		if (dualPane && c instanceof HomeMultiPaneActivity) {
			itemFilter.sub = filter.sub;
			itemFilter.tag = filter.tag;
			itemFilter.cached = filter.cached;
			itemFilter.podcast = filter.podcast;
			((HomeMultiPaneActivity) c).showItemList();
			return;
		}
		Intent intent = new Intent(c, ItemListActivity.class).putExtra("force_recreate", true);
		start(c, intent.putExtras(filter.saveItemFilterState(new Bundle())));
	}

	/**
	 * The title and icon of what the filter shows.
	 */
	public static void initSubTitleView(Context c, ItemFilter filter, TextView title, ImageView icon) {
		Bitmap bitmap = null;
		if (filter.sub != null) {
			title.setText(filter.sub.title);
			bitmap = filter.sub.getIcon();
			icon.setImageResource(R.drawable.ic_feed);
		} else if (filter.tag != null) {
			title.setText(filter.tag.toLabel(c));
			icon.setImageResource(filter.tag.type == Tag.TYPE_FOLDER ? R.drawable.ic_folder_close : R.drawable.ic_tag);
		} else {
			title.setText(filter.cached ? R.string.menu_saved_pages : filter.podcast ? R.string.menu_podcasts : R.string.label_all);
			icon.setImageResource(R.drawable.ic_feed_stack);
		}
		if (bitmap != null)
			icon.setImageBitmap(bitmap);
	}

	/**
	 * Switches full screen for this screen and the open ones (the FULLSCREEN broadcast).
	 */
	public static void toggleFullscreen(Activity activity) {
		boolean fullscreen = !Prefs.isFullscreen(activity);
		Prefs.setFullscreen(activity, fullscreen);
		updateFullscreenStatus(activity, fullscreen);
		activity.sendBroadcast(new Intent(ACTION_FULLSCREEN).putExtra("fullscreen", fullscreen));
	}

	public static void updateFullscreenStatus(Activity activity, boolean fullscreen) {
		if (fullscreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// ==========================================================================================
	// SYNC
	// ==========================================================================================

	private static volatile boolean sStopSync;

	/**
	 * Syncs in the background: the lists, then each subscription's newest items (subscriptions
	 * and folders left out of sync are skipped), then the unread counts. offline also saves the
	 * pages of the subscriptions that ask for it. A sync already running is left to finish.
	 */
	public static void startSyncSelected(Context context, boolean offline) {
		sync(context, offline, 0);
	}

	/**
	 * Syncs the newest items of one subscription, and the unread counts.
	 */
	public static void startSyncSub(Context context, long subId) {
		sync(context, false, subId);
	}

	private static synchronized void sync(Context context, final boolean offline, final long subId) {
		if (isSyncing)
			return;
		isSyncing = true;
		sStopSync = false;
		final Context c = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				String result = ACTION_SYNC_FINISHED;
				try {
					long time = System.currentTimeMillis();
					ReaderManager rman = ReaderManager.newInstance(c);
					List<Subscription> subs = Collections.singletonList(Subscription.getSubById(c, subId, false));
					if (subId == 0) {
						rman.syncReaderLists(time);
						c.sendBroadcast(new Intent(ACTION_SYNC_SUBS_FINISHED));
						subs = ReaderManager.getSyncedSubs(c);
					}
					for (Subscription sub : subs) {
						if (sStopSync)
							break;
						rman.syncSubItems(sub, time, false, 50);
						if (offline && sub.offlineContent >= 0)
							savePages(c, ReaderManager.getUncachedItemIds(c, sub.id), sub.offlineContent + 1);
					}
					rman.updateUnreads();
					if (subId == 0)
						Prefs.setLastSyncTime(c, time);
				} catch (Exception e) {
					result = ACTION_STOP_SYNC_ERROR;
					showToast(c, e.getLocalizedMessage());
				} finally {
					isSyncing = false;
					c.sendBroadcast(new Intent(result));
					c.sendBroadcast(new Intent(ACTION_UNREAD_MODIFIED));
				}
			}
		}.start();
	}

	/**
	 * Tells the open screens to reload after an edit; with itemLists the item lists also go back
	 * to the top.
	 */
	public static void refreshUI(Context c, boolean itemLists) {
		c.sendBroadcast(new Intent(ACTION_UNREAD_MODIFIED));
		if (itemLists)
			c.sendBroadcast(new Intent(ACTION + "REFRESH_ITEM_LIST"));
	}

	/**
	 * Asks a running sync to stop after the subscription it is on.
	 */
	public static void stopSync(Context c) {
		sStopSync = true;
	}

	// ==========================================================================================
	// OFFLINE PAGES
	// ==========================================================================================

	/**
	 * Where an item's page is saved for offline reading.
	 */
	public static File getCachedItemFile(String itemUid) {
		return new File(Environment.getExternalStorageDirectory(), PATH_CACHED_ITEM + itemUid + "/content.html");
	}

	/**
	 * Saves the pages of the items ("12" or "12&15&20") in the background.
	 */
	public static void savePage(Context context, final String itemIds) {
		final Context c = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				String[] ids = itemIds.split("&");
				long[] array = new long[ids.length];
				for (int i = 0; i < ids.length; i++)
					array[i] = Long.parseLong(ids[i]);
				savePages(c, array, 1);
			}
		}.start();
	}

	/**
	 * Fetches each item's link into its offline file and marks the item saved in this format;
	 * ACTION_DOWNLOADING_UPDATED follows each page.
	 */
	static void savePages(Context c, long[] itemIds, int format) {
		ReaderManager rman = ReaderManager.newInstance(c);
		for (long id : itemIds) {
			Item item = Item.getItemById(c, id, false);
			if (item == null || item.link == null)
				continue;
			try {
				IOUtilities.download(item.link, getCachedItemFile(item.uid));
				rman.editAsCached(id, format, true);
			} catch (Exception e) {
				Log.w("ReaderHelper", "page of " + item.link + " not saved: " + e);
				showToast(c, item.title + ": " + e.getLocalizedMessage());
			}
			c.sendBroadcast(new Intent(ACTION_DOWNLOADING_UPDATED));
		}
	}
}
