/*
 * Reads and writes the app's settings in the default SharedPreferences. Each setting has a getter
 * that supplies its default, and some also have a setter. All writes go through put, which picks
 * the typed putter from the value's class and commits at once, so a getter called right after a
 * setter sees the new value. Settings are grouped as service and account, sync state, item list,
 * item reader and sharing services.
 */
package com.lorvivio.android.greader.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. Each getter returns what a new
 * install has until the setting is written.
 */
public final class Prefs {

	/**
	 * Address of the reader service. Tests and runs point it at the stub server.
	 */
	public static final String SERVER_URL = "server_url";

	/**
	 * getServerUrl returns this while server_url is unset, and GoogleReaderClient appends paths
	 * such as /reader/api/0/ to it.
	 */
	public static final String DEFAULT_SERVER_URL = "https://www.google.com";

	/**
	 * There are no instances; every member is static.
	 */
	private Prefs() {
	}

	private static SharedPreferences get(Context c) {
		// Every call looks up the same default preferences file of the context's package, so Prefs
		// keeps no state of its own.
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	private static boolean getBoolean(Context c, String key, boolean def) {
		return get(c).getBoolean(key, def);
	}

	private static int getInt(Context c, String key, int def) {
		return get(c).getInt(key, def);
	}

	private static String getString(Context c, String key, String def) {
		return get(c).getString(key, def);
	}

	/**
	 * value must be a Boolean, Integer, Long or String. A null value matches none of the
	 * instanceof tests and goes to putString, while any other type fails the String cast with a
	 * ClassCastException.
	 */
	private static void put(Context c, String key, Object value) {
		SharedPreferences.Editor editor = get(c).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else
			editor.putString(key, (String) value);
		// commit writes synchronously, and its boolean result is not used.
		editor.commit();
	}

	// service and account

	public static String getServerUrl(Context c) {
		return getString(c, SERVER_URL, DEFAULT_SERVER_URL);
	}

	public static void setServerUrl(Context c, String url) {
		put(c, SERVER_URL, url);
	}

	public static String getAccountEmail(Context c) {
		// Null means no account is stored; GoogleReaderClient.login() then returns false without
		// contacting the service.
		return getString(c, "account_email", null);
	}

	public static String getAccountPassword(Context c) {
		return getString(c, "account_password", null);
	}

	/**
	 * The two keys are written with separate commits. Passing nulls, as a hard logout does, sets
	 * both to null.
	 */
	public static void setAccount(Context c, String email, String password) {
		put(c, "account_email", email);
		put(c, "account_password", password);
	}

	public static String getAuthToken(Context c) {
		// Null means signed out; GoogleReaderClient.isLogined tests only this.
		return getString(c, "auth_token", null);
	}

	public static void setAuthToken(Context c, String token) {
		// Writing null makes GoogleReaderClient.isLogined return false.
		put(c, "auth_token", token);
	}

	public static boolean hasProVersionAccess(Context c) {
		// Returns false on a new install.
		return getBoolean(c, "pro_version_access", false);
	}

	public static void setProVersionAccess(Context c, boolean access) {
		put(c, "pro_version_access", access);
	}

	// sync state

	public static int getUnreadCount(Context c) {
		// Returns a stored count written by setUnreadCount; nothing is computed here.
		return getInt(c, "unread_count", 0);
	}

	public static void setUnreadCount(Context c, int count) {
		put(c, "unread_count", count);
	}

	public static long getLastSyncTime(Context c) {
		// Read directly because there is no getLong helper; 0 means there has been no sync yet.
		return get(c).getLong("last_sync_time", 0);
	}

	public static void setLastSyncTime(Context c, long time) {
		// The autoboxed long selects put's Long branch, so getLong can read the value back;
		// storing it as an int would not match.
		put(c, "last_sync_time", time);
	}

	public static boolean isSyncOnStartup(Context c) {
		return getBoolean(c, "sync_on_startup", false);
	}

	// item list

	public static int getApplicationTheme(Context c) {
		return getInt(c, "application_theme", 1);
	}

	public static boolean isViewUnreadOnly(Context c) {
		// New installs show only unread items.
		return getBoolean(c, "view_unread_only", true);
	}

	public static void setViewUnreadOnly(Context c, boolean unreadOnly) {
		put(c, "view_unread_only", unreadOnly);
	}

	public static boolean isGridView(Context c) {
		return getBoolean(c, "grid_view", false);
	}

	public static void setGridView(Context c, boolean grid) {
		put(c, "grid_view", grid);
	}

	/**
	 * 1 shows the newest items first, 2 the oldest.
	 */
	public static int getItemSortType(Context c) {
		return getInt(c, "item_sort_type", 1);
	}

	public static void setItemSortType(Context c, int type) {
		put(c, "item_sort_type", type);
	}

	public static boolean isShowRichArticleList(Context c) {
		return getBoolean(c, "show_rich_article_list", true);
	}

	public static void setRichArticleList(Context c, boolean rich) {
		put(c, "show_rich_article_list", rich);
	}

	public static boolean isShowRichSnippet(Context c) {
		return getBoolean(c, "show_rich_snippet", true);
	}

	/**
	 * 0 no thumbnails, 1 thumbnails, 2 thumbnails on Wi-Fi only.
	 */
	public static int getShowRichThumbnail(Context c) {
		return getInt(c, "show_rich_thumbnail", 1);
	}

	public static int getItemListFontSize(Context c) {
		return getInt(c, "item_list_font_size", 16);
	}

	public static boolean isItemListSwipeAction(Context c) {
		return getBoolean(c, "item_list_swipe_action", false);
	}

	/**
	 * Swipe actions: 1 toggles read, 2 toggles star, 3 toggles the saved page.
	 */
	public static int getItemListSwipeLtR(Context c) {
		// By default a left-to-right swipe toggles read (1) and a right-to-left swipe toggles star
		// (2).
		return getInt(c, "item_list_swipe_ltr", 1);
	}

	public static int getItemListSwipeRtL(Context c) {
		return getInt(c, "item_list_swipe_rtl", 2);
	}

	public static boolean isConfirmMarkAsReadAll(Context c) {
		return getBoolean(c, "confirm_mark_as_read_all", true);
	}

	public static boolean isConfirmMarkAsReadSub(Context c) {
		// Unlike marking all items read, marking one subscription read asks for no confirmation by
		// default.
		return getBoolean(c, "confirm_mark_as_read_sub", false);
	}

	// item reader

	public static int getItemBodyFontSize(Context c) {
		return getInt(c, "item_body_font_size", 12);
	}

	public static boolean isItemLoadImages(Context c) {
		// Stored as an int but read as a boolean: only 1, the default, means load images, and 0 or
		// any other value means don't.
		return getInt(c, "item_load_images", 1) == 1;
	}

	public static void setItemLoadImages(Context c, int load) {
		// Takes the int form that isItemLoadImages tests.
		put(c, "item_load_images", load);
	}

	public static boolean isItemViewInverse(Context c) {
		return getBoolean(c, "item_view_inverse", false);
	}

	public static void setItemViewInverse(Context c, boolean inverse) {
		put(c, "item_view_inverse", inverse);
	}

	public static boolean isItemImageFit(Context c) {
		return getBoolean(c, "item_image_fit", true);
	}

	public static void setItemImageFit(Context c, boolean fit) {
		put(c, "item_image_fit", fit);
	}

	/**
	 * 0 plugins on demand, 1 on, 2 off (ReaderHelper.getPluginState).
	 */
	public static int getItemPluginState(Context c) {
		return getInt(c, "item_plugin_state", 0);
	}

	public static boolean isAutoReadingMode(Context c) {
		return getBoolean(c, "auto_reading_mode", false);
	}

	/**
	 * 0 opens links directly, 1 through the Google mobilizer, 2 through the Instapaper one.
	 */
	public static int getItemLoadLink(Context c) {
		return getInt(c, "item_load_link", 0);
	}

	public static boolean isAutoLoadCache(Context c) {
		return getBoolean(c, "auto_load_cache", true);
	}

	/**
	 * 0 volume keys do nothing, 1 move between items, 2 page up and down.
	 */
	public static int getVolumeKeyAction(Context c) {
		return getInt(c, "volume_key_action", 0);
	}

	public static boolean isDisableSwipingNavigation(Context c) {
		return getBoolean(c, "disable_swiping_navigation", false);
	}

	public static boolean isShowItemBar(Context c) {
		return getBoolean(c, "show_item_bar", true);
	}

	public static boolean isShowNavigationBar(Context c) {
		return getBoolean(c, "show_navigation_bar", true);
	}

	public static boolean isAutoHideItemControls(Context c) {
		return getBoolean(c, "auto_hide_item_controls", true);
	}

	public static boolean isShowZoomButton(Context c) {
		return getBoolean(c, "show_zoom_button", false);
	}

	public static boolean isFullscreen(Context c) {
		return getBoolean(c, "fullscreen", false);
	}

	public static void setFullscreen(Context c, boolean fullscreen) {
		put(c, "fullscreen", fullscreen);
	}

	public static String getTranslationLanguage(Context c) {
		// Defaults to "en" until a language is set.
		return getString(c, "translation_language", "en");
	}

	public static void setTranslationLanguage(Context c, String lang) {
		put(c, "translation_language", lang);
	}

	// sharing services

	public static boolean isEnableFacebook(Context c) {
		// Every sharing service is enabled on a new install.
		return getBoolean(c, "enable_facebook", true);
	}

	public static boolean isEnableReadItLater(Context c) {
		return getBoolean(c, "enable_read_it_later", true);
	}

	public static boolean isEnableInstapaper(Context c) {
		return getBoolean(c, "enable_instapaper", true);
	}

	public static boolean isEnableGoogleMobilizer(Context c) {
		return getBoolean(c, "enable_google_mobilizer", true);
	}

	public static boolean isEnableInstapaperMobilizer(Context c) {
		return getBoolean(c, "enable_instapaper_mobilizer", true);
	}

	public static String getInstapaperUsername(Context c) {
		// Null until a username is set.
		return getString(c, "instapaper_username", null);
	}

	public static void setInstapaperUsername(Context c, String username) {
		put(c, "instapaper_username", username);
	}

	public static String getInstapaperPassword(Context c) {
		return getString(c, "instapaper_password", null);
	}

	public static void setInstapaperPassword(Context c, String password) {
		put(c, "instapaper_password", password);
	}

	public static String getReadItLaterUsername(Context c) {
		return getString(c, "read_it_later_username", null);
	}

	public static void setReadItLaterUsername(Context c, String username) {
		put(c, "read_it_later_username", username);
	}

	public static String getReadItLaterPassword(Context c) {
		return getString(c, "read_it_later_password", null);
	}

	public static void setReadItLaterPassword(Context c, String password) {
		put(c, "read_it_later_password", password);
	}
}
