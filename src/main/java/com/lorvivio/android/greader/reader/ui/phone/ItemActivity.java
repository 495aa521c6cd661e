/*
 * Shows a swipeable pager of feed items, one WebView per item, read from a filtered item cursor.
 * InitTask builds that cursor off the main thread from the shared ReaderHelper.itemFilter and the
 * launch or saved extras, then attaches ItemsAdapter, whose instantiateItem calls setupWebView to
 * load either the saved copy, the article link or the summary HTML from createBodyHtml. Selecting
 * a page moves the cursor, rebinds the toolbar through bindItemView and marks the item read.
 * Unread items the user views collect in mReadItemIds and are synced in destroyItems, while
 * mKeepUnreadItemIds holds back marking. The cursor position is shared state: setupWebView moves
 * it and puts it back, onPause and onResume save and restore it, and BodyWebViewClient
 * post-processes each finished page with readability, inversion and image-fit scripts.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.BaseActivity;
import com.lorvivio.android.greader.reader.ui.EditTagActivity;
import com.lorvivio.android.greader.reader.ui.FacebookActivity;
import com.lorvivio.android.greader.reader.ui.InstapaperActivity;
import com.lorvivio.android.greader.reader.ui.ReadItLaterActivity;
import com.lorvivio.android.greader.reader.ui.view.ItemWebView;
import com.lorvivio.android.greader.reader.ui.view.TranslateDialog;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.view.PagerAdapter;
import com.lorvivio.android.view.WebViewPager;
import com.lorvivio.android.widget.gd.QuickAction;
import com.lorvivio.android.widget.gd.QuickActionList;
import com.lorvivio.android.widget.gd.QuickActionWidget;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class ItemActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Link prefixes: the URL-encoded article link is appended directly after the "u=" query key.
	 */
	private static final String					GOOGLE_MOBILIZER_URL		= "http://www.google.com/gwt/x?u=";
	private static final String					INSTAPAPER_MOBILIZER_URL	= "http://www.instapaper.com/m?u=";
	/**
	 * The target language is appended after "tl=", then "&u=" and the encoded page URL, as built
	 * in translate.
	 */
	private static final String					TRANSLATE_URL				= "http://translate.google.com/translate?sl=auto&tl=";
	/**
	 * A saved article lives at external storage + PATH_CACHED_ITEM + item uid +
	 * PATH_CACHED_ITEM_CONTENT; unsavePage deletes the whole uid directory.
	 */
	private static final String					PATH_CACHED_ITEM			= "gReader/cache/";
	private static final String					PATH_CACHED_ITEM_CONTENT	= "/content.html";
	/**
	 * Page template with three placeholders that createBodyHtml replaces: %fontSize% (in points),
	 * %bodyClass% (set to "dark" to switch on the body.dark rules) and %body% (the item markup).
	 */
	private static final String					BODY_HTML					= "<html><head><style type=\"text/css\">body {margin:0;padding: 0;font-size:%fontSize%pt;line-height:1.6em;color:#464646;background:#f9f9f9;}body.dark {color:#f9f9f9;background:#000;}h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}li {margin-bottom:10%}table {max-width:88%;}embed {width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }body.dark a {color:#58b0ff !important;}a img{border:0}body a h1 {color:#464646;}body.dark a h1 {color:#f9f9f9;}#main {margin:50px 20px 0 20px}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .subscription {color:#1E83CB;float:left;}body.dark #item_sub .subscription {color:#58b0ff !important;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}</style></head><body class=\"%bodyClass%\">%body%</body></html>";

	/**
	 * The preference values below are read once in initViews; the menu toggles later update
	 * fontSize-independent ones such as loadImages, nightMode and imageFit in place.
	 */
	private int									fontSize;
	private boolean								loadImages;
	private boolean								nightMode;
	private int									pluginState;
	private boolean								imageFit;
	private boolean								autoReadability;
	/**
	 * 1 prefixes article links with GOOGLE_MOBILIZER_URL, 2 with INSTAPAPER_MOBILIZER_URL, and any
	 * other value loads the link unchanged.
	 */
	private int									loadLinkFormat;
	private boolean								autoloadCache;
	/**
	 * 1 makes the volume keys step between items, 2 makes them scroll the page; any other value
	 * leaves the keys to the system.
	 */
	private int									volumeKeyAction;
	/**
	 * When set, setupWebView gives each ItemWebView a null pager instead of mViewPager.
	 */
	private boolean								disableSwipingNav;

	/**
	 * Zero-based pager and cursor position of the shown item; -1 until InitTask has run, and
	 * setupWebView only moves the cursor back when it is not -1.
	 */
	private int									mCurrentItemPosition	= -1;

	private WebViewPager						mViewPager;
	private Item									mCurrentItem;
	/**
	 * Owned by this activity: InitTask closes any previous one before opening a new one, and
	 * destroyItems closes it and sets it to null.
	 */
	private Item.FilterCursor					mItemsCursor;
	private ItemsAdapter						mAdapter;

	private TextView								mFeedView;
	private TextView								mWwwView;
	private TextView								mCacheView;
	private ImageButton							starView;
	private ImageButton							keepUnreadView;

	private QuickActionWidget					mGrid;
	/**
	 * Ids of items that were unread when viewed in this session; saved as "readIds" across
	 * recreation and handed to syncAsRead in destroyItems.
	 */
	private HashSet<Long>						mReadItemIds			= new HashSet<Long>();
	/**
	 * Ids the user chose to keep unread; markAsRead skips them, and they are saved as
	 * "keepUnreadIds".
	 */
	private HashSet<Long>						mKeepUnreadItemIds			= new HashSet<Long>();
	private GestureDetector						gestureDetector;

	private boolean								controlAutoHide;
	private boolean								showZoomButtons;
	private boolean								showItemBar;
	private boolean								showNavigationBar;

	private View									zoomControls;
	private View									itemControls;
	private View									actionControls;
	private View									progressBar;

	private View									mNextButton;
	private View									mPreviousButton;

	/**
	 * Shared fade animations, both 500 ms, reused for every control bar shown or hidden.
	 */
	private final Animation						fadeOutAnimation		= new AlphaAnimation(1, 0);
	private final Animation						fadeInAnimation		= new AlphaAnimation(0, 1);

	/**
	 * Weakly keyed, so an entry may drop out once its boxed key is no longer referenced elsewhere;
	 * getCachedSub then loads the subscription again.
	 */
	private WeakHashMap<Long, Subscription>	mCachedSubs				= new WeakHashMap<Long, Subscription>();

	/**
	 * Recomputed by bindItemView from the cursor position; the volume-key navigation reads them to
	 * refuse moving past either end.
	 */
	boolean										hasPrevious				= false;
	boolean										hasNext					= false;

	/**
	 * Fling bookkeeping for WebViewGestureListener: a tap within flingTimeThreshold ms of a fling
	 * ends the scroll instead of showing the controls.
	 */
	private boolean								isScrolling				= false;
	private boolean								stopScrolling			= false;
	private long									startFlingTime			= 0;
	private long									flingTimeThreshold		= 400;

	/**
	 * Pager adapter with one WebView per cursor row; the count follows the cursor and mItems maps
	 * positions to the views currently alive so getCurrentWebView can find them.
	 */
	private class ItemsAdapter extends PagerAdapter {

		private HashMap<Integer, WebView>	mItems	= new HashMap<Integer, WebView>();

		// Create a WebView for each item
		@Override
		public Object instantiateItem(View collection, int position) {
			// setupWebView moves the shared cursor, so this needs mItemsCursor to be open.
			ItemWebView wv = setupWebView(position);
			((WebViewPager) collection).addView(wv, 0);
			// Kept so getItem can return this page's view; destroyItem removes the entry again.
			mItems.put(position, wv);
			return wv;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public int getCount() {
			// Zero before InitTask has opened the cursor and after destroyItems has closed and
			// cleared it.
			return (mItemsCursor == null) ? 0 : mItemsCursor.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object handed to the pager is the WebView itself, so identity is the whole test.
			return view == (WebView) object;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the activity saves its own cursor position in
			// onSaveInstanceState.
			return null;
		}

		/**
		 * Returns null for positions that are not instantiated or were already destroyed.
		 */
		public WebView getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public void restoreState(Parcelable object, ClassLoader loader) {}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((WebViewPager) collection).removeView((WebView) view);
			// Dropping the entry keeps getCurrentWebView from returning a view that has left the
			// pager.
			mItems.remove(position);
		}
	}

	/**
	 * Handles when the view is changed by the system
	 */
	private class ViewPagerScreenChangedListener implements WebViewPager.OnPageChangeListener {

		/**
		 * Fires after the pager settles on a new zero-based page; each step depends on the cursor
		 * having been moved first.
		 */
		public void onPageSelected(int position) {
			mCurrentItemPosition = position;
			// The cursor must sit on the new row before getId, and bindItemView later reads
			// isFirst and isLast from it.
			mItemsCursor.moveToPosition(mCurrentItemPosition);

			// The counter is one-based: page 0 of 12 shows "1/12".
			bindSubTitleView(position + 1);
			// Reloads the item with its categories and publishes the position to the shared item
			// filter.
			setCurrentItem(mItemsCursor.getId(), true);

			ItemWebView wv = (ItemWebView) getCurrentWebView();
			bindItemView(wv);

			// Runs after mCurrentItem is replaced; items already read or kept unread are skipped
			// inside markAsRead.
			markAsRead(mCurrentItem);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		public void onPageScrollStateChanged(int state) {}
	}

	// ==========================================================================================
	// EVENT HANDLER
	// ==========================================================================================
	public void onCreate(Bundle savedInstanceState) {
		// Views are set up before the cursor is loaded, so the adapter is attached only later in
		// InitTask.onPostExecute.
		super.onCreate(savedInstanceState);

		initViews();

		if (savedInstanceState != null) {
			// the saved place wins over the item the screen was opened on
			Bundle bundle = getIntent().getExtras();
			// putAll overwrites equal keys, so saved values such as "cursorPosition" and "readIds"
			// replace the extras while filter extras like "subId" remain; with no extras the saved
			// bundle is used alone.
			if (bundle != null) {
				bundle.putAll(savedInstanceState);
				savedInstanceState = bundle;
			}
		} else savedInstanceState = getIntent().getExtras();

		// The item query runs in the background; until it finishes the pager has no adapter and
		// getCurrentWebView returns null.
		new InitTask().execute(savedInstanceState);
	}

	private void initViews() {
		Context context = getApplicationContext();
		// The layout must be set before any findViewById below.
		setContentView(R.layout.item_fragment);

		findViewById(R.id.title_bar).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed.
				toggleFullscreen();
				return false;
			}
		});

		loadImages = Prefs.isItemLoadImages(context);
		fontSize = Prefs.getItemBodyFontSize(context);
		nightMode = Prefs.isItemViewInverse(context);
		imageFit = Prefs.isItemImageFit(context);
		pluginState = Prefs.getItemPluginState(context);
		autoReadability = Prefs.isAutoReadingMode(context);
		loadLinkFormat = Prefs.getItemLoadLink(context);
		autoloadCache = Prefs.isAutoLoadCache(context);
		volumeKeyAction = Prefs.getVolumeKeyAction(context);
		disableSwipingNav = Prefs.isDisableSwipingNavigation(context);

		// Dark theme or night mode gives the frame the same black background that setupWebView
		// gives each page.
		if (ReaderHelper.isDarkTheme || nightMode) findViewById(R.id.frame).setBackgroundColor(Color.BLACK);
		// Starting in fullscreen hides the title bar and shows the exit button, the same view
		// state toggleFullscreen sets when entering fullscreen.
		if (Prefs.isFullscreen(context)) {
			findViewById(R.id.title_bar).setVisibility(View.GONE);
			findViewById(R.id.nav_seperator).setVisibility(View.GONE);
			findViewById(R.id.fullscreen_off).setVisibility(View.VISIBLE);
		}

		fadeOutAnimation.setDuration(500);
		fadeInAnimation.setDuration(500);

		mViewPager = (WebViewPager) findViewById(R.id.web_view_pager);
		mViewPager.setOnPageChangeListener(new ViewPagerScreenChangedListener());

		// Fed by WebViewTouchListener with every touch on a page.
		gestureDetector = new GestureDetector(new WebViewGestureListener());
		showItemBar = Prefs.isShowItemBar(context);
		showNavigationBar = Prefs.isShowNavigationBar(context);
		controlAutoHide = Prefs.isAutoHideItemControls(context);
		showZoomButtons = Prefs.isShowZoomButton(context);

		// item controls
		itemControls = findViewById(R.id.item_controls);
		// Each bar stays hidden when its preference is off; bindTouchControlViews also checks
		// these flags before showing it again.
		if (!showItemBar) itemControls.setVisibility(View.GONE);

		// zoom controls
		zoomControls = findViewById(R.id.zoom_controls);
		if (!showZoomButtons) zoomControls.setVisibility(View.GONE);

		// action controls
		actionControls = findViewById(R.id.action_controls);
		if (!showNavigationBar) actionControls.setVisibility(View.GONE);

		progressBar = findViewById(R.id.progress_bar);

		// next button
		mNextButton = findViewById(R.id.next);
		mNextButton.setOnClickListener(this);

		// previous button
		mPreviousButton = findViewById(R.id.previous);
		mPreviousButton.setOnClickListener(this);

		// show content/ full text
		mFeedView = (TextView) findViewById(R.id.feed_view);
		mFeedView.setOnClickListener(this);

		mWwwView = (TextView) findViewById(R.id.web_view);
		mWwwView.setOnClickListener(this);

		mCacheView = (TextView) findViewById(R.id.cache_view);
		mCacheView.setOnClickListener(this);

		findViewById(R.id.fullscreen_off).setOnClickListener(this);
		findViewById(R.id.zoom_in).setOnClickListener(this);
		findViewById(R.id.zoom_out).setOnClickListener(this);

		findViewById(R.id.readability).setOnClickListener(this);

		findViewById(R.id.icon_media).setOnClickListener(this);

		findViewById(R.id.browser).setOnClickListener(this);

		findViewById(R.id.share).setOnClickListener(this);

		findViewById(R.id.send).setOnClickListener(this);

		starView = (ImageButton) findViewById(R.id.icon_star);
		starView.setOnClickListener(this);

		keepUnreadView = (ImageButton) findViewById(R.id.keep_unread);
		keepUnreadView.setOnClickListener(this);

		// A banner is only added for users without pro access.
		if (!Prefs.hasProVersionAccess(context)) {
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
			layout.addView(adView);
			AdRequest re = new AdRequest();
			adView.loadAd(re);
		}
	}

	/**
	 * --------------------------------------------------------- * Util Functions *
	 * ----------------------------------------------------------
	 */
	private Subscription getCachedSub(long subId) {
		// Id 0 means no subscription and yields null; otherwise the map is tried first, then the
		// provider.
		if (subId != 0) {
			if (mCachedSubs.containsKey(subId)) return mCachedSubs.get(subId);

			else {
				Subscription sub = Subscription.getSubById(getApplicationContext(), subId, false);
				// A missing subscription is not stored, so the next call queries the provider
				// again.
				if (sub != null) {
					mCachedSubs.put(sub.id, sub);
					return sub;
				}
			}
		}
		return null;
	}

	/**
	 * Warms the cache without returning anything; used by setCurrentItem so createBodyHtml and
	 * setupWebView find the subscription.
	 */
	private void putCachedSub(long subId) {
		if (subId != 0 && !mCachedSubs.containsKey(subId)) {
			Subscription sub = Subscription.getSubById(getApplicationContext(), subId, false);
			if (sub != null) mCachedSubs.put(sub.id, sub);
		}
	}

	@Override
	public void onClick(View v) {
		// The mode numbers passed to bindViewButton are 0 for the feed summary, 1 for the web page
		// and 2 for the saved copy.
		switch (v.getId()) {
		case R.id.cache_view:
			if (mCurrentItem != null) {
				loadArticleCache(getCurrentWebView(), mCurrentItem);
				// Mode 2 keeps the cache button visible even when the item is not marked cached.
				bindViewButton(2, mCurrentItem.cached, false);
			}
			break;
		case R.id.web_view:
			if (mCurrentItem != null) {
				// Honours loadLinkFormat; BodyWebViewClient.onPageFinished later records mode 1 on
				// the view.
				loadArticleLink(getCurrentWebView(), mCurrentItem.link);
				bindViewButton(1, mCurrentItem.cached, false);
			}
			break;
		case R.id.feed_view:
			if (mCurrentItem != null) {
				loadArticleSummary(getCurrentWebView(), mCurrentItem);
				bindViewButton(0, mCurrentItem.cached, false);
			}
			break;
		case R.id.icon_media:
			if (mCurrentItem != null) showPodcastDialog(mCurrentItem.id);
			break;
		case R.id.icon_star:
			toggleStar();
			break;
		case R.id.keep_unread:
			toggleKeepUnread();
			break;
		case R.id.fullscreen_off:
			toggleFullscreen();
			break;
		case R.id.zoom_in:
			WebView wv = getCurrentWebView();
			if (wv != null) wv.zoomIn();
			break;
		case R.id.zoom_out:
			wv = getCurrentWebView();
			if (wv != null) wv.zoomOut();
			break;
		case R.id.previous:
			previousItem();
			break;
		case R.id.browser:
			if (mCurrentItem != null) try {
				// Opens the article in another app; an exception such as no handler for the URL is
				// only printed.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentItem.link));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.send:
			if (mCurrentItem != null) ReaderHelper.sendTo(this, mCurrentItem);
			break;
		case R.id.share:
			// The action list is built on first use; a list without entries shows a toast instead.
			prepareQuickAction();
			if (mGrid.getSize() > 0) mGrid.show(v);
			else ReaderHelper.showToast(this, getText(R.string.service_no_services));
			break;
		case R.id.readability:
			ItemWebView wiv = (ItemWebView) getCurrentWebView();
			if (wiv != null) {
				loadReadability(wiv);
				// Rebinds with the flags loadReadability just changed on the view.
				bindViewButton(wiv.mViewMode, wiv.mHasCache, wiv.mReadabilityLoaded);
			}
			break;
		case R.id.next:
			nextItem();
			break;

		default:
			break;
		}
	}

	// ==========================================================================================
	// QUICK ACTION
	// ==========================================================================================
	private QuickActionWidget.OnQuickActionClickListener	mActionListener	= new QuickActionWidget.OnQuickActionClickListener() {

		@Override
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			// Actions are told apart by the drawable id each was created with in
			// prepareQuickAction.
			QuickAction action = widget.getQuickAction(position);
			int id = action.mId;
			switch (id) {
			case R.drawable.ic_bar_facebook:
				if (mCurrentItem != null) {
					Intent intent = new Intent(ItemActivity.this, FacebookActivity.class);
					intent.putExtra("itemId", mCurrentItem.id);
					startActivity(intent);
				}
				break;

			case R.drawable.ic_bar_instapaper:
				if (mCurrentItem != null) {
					Intent intent = new Intent(ItemActivity.this, InstapaperActivity.class);
					intent.putExtra("itemId", mCurrentItem.id);
					startActivity(intent);
				}
				break;

			case R.drawable.ic_bar_ril:
				if (mCurrentItem != null) {
					Intent intent = new Intent(ItemActivity.this, ReadItLaterActivity.class);
					intent.putExtra("itemId", mCurrentItem.id);
					startActivity(intent);
				}
				break;

			case R.drawable.ic_bar_translate:
				// The dialog starts on the last used language and calls OnReadyListener.ready with
				// the chosen one.
				new TranslateDialog(ItemActivity.this, Prefs.getTranslationLanguage(ItemActivity.this), new OnReadyListener()).show();
				break;

			case R.drawable.ic_bar_google_mobilizer:
			case R.drawable.ic_bar_instapaper_mobilizer:
				if (mCurrentItem != null) {
					final WebView wv = getCurrentWebView();
					if (wv != null) {
						// Once a web page is showing, its current URL is used so the mobilizer
						// works on the page actually viewed, possibly after following links;
						// otherwise the item link.
						String link = ((ItemWebView) wv).isWebLoaded() ? wv.getUrl() : mCurrentItem.link;
						if (id == R.drawable.ic_bar_google_mobilizer) wv.loadUrl(GOOGLE_MOBILIZER_URL + URLEncoder.encode(link));
						else wv.loadUrl(INSTAPAPER_MOBILIZER_URL + URLEncoder.encode(link));
					}
				}
				break;
			}
		}
	};

	private class OnReadyListener implements TranslateDialog.ReadyListener {

		@Override
		public void ready(String lang) {
			// Translates the shown page and stores the language as the default for the next
			// dialog.
			translate(lang);
			Prefs.setTranslationLanguage(getApplicationContext(), lang);
		}
	}

	private void prepareQuickAction() {

		// Built once per activity, so enabling or disabling a service later only shows after the
		// activity is created again.
		if (mGrid == null) {
			mGrid = new QuickActionList(this);
			mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_translate, R.string.menu_translate));

			if (Prefs.isEnableFacebook(this)) mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_facebook, R.string.service_facebook_title));

			if (Prefs.isEnableReadItLater(this)) mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_ril, R.string.service_ril_title));

			if (Prefs.isEnableInstapaper(this)) mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_instapaper, R.string.service_instapaper_title));

			if (Prefs.isEnableGoogleMobilizer(this)) mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_google_mobilizer, R.string.service_google_mobilizer_title));

			if (Prefs.isEnableInstapaperMobilizer(this)) mGrid.addQuickAction(new QuickAction(this, R.drawable.ic_bar_instapaper_mobilizer, R.string.service_instapaper_mobilizer_title));

			mGrid.setOnQuickActionClickListener(mActionListener);
		}
	}

	private void showPodcastDialog(final long itemId) {
		// Reads the item fresh from the provider; nothing happens if it no longer exists.
		final Item item = Item.getItemById(this, itemId, false);
		if (item == null) return;

		final File file = new File(ReaderAPI.getDownloadMediaFileName(item.media, item.uid));
		// The label is chosen when the dialog is built: play if the file is already on disk,
		// download otherwise.
		final String positive = getText((file.exists()) ? R.string.download_play : R.string.txt_download).toString();
		final Dialog dialog = new AlertDialog.Builder(this) //
				.setTitle(getText(R.string.download_podcast))
				.setMessage(item.media)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						if (item != null && item.media != null) {
							// Existence is checked again on click because the file can appear or
							// disappear while the dialog is open.
							File file = new File(ReaderAPI.getDownloadMediaFileName(item.media, item.uid));
							if (file.exists()) {
								ReaderHelper.openFile(ItemActivity.this, file, item.mediaType);
							} else if (item.hasMedia() && !Prefs.hasProVersionAccess(ItemActivity.this)) {
								ReaderHelper.showToast(ItemActivity.this, getText(R.string.limit_podcast_download));
							} else {
								ReaderHelper.downloadMedia(ItemActivity.this, item.media, ReaderAPI.getDownloadMediaFileName(item.media, item.uid), item.mediaType);
							}
						}
					}
				})
				.setNeutralButton(getText(R.string.download_stream), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (item != null && item.media != null) {
							try {
								// Streaming failures such as no player app are reported as a
								// toast.
								ReaderHelper.openStream(ItemActivity.this, item.media, item.mediaType);
							} catch (Exception e) {
								ReaderHelper.showToast(ItemActivity.this, e.getLocalizedMessage());
							}
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();

		dialog.show();
	}

	// ==========================================================================================
	// MENU
	// ==========================================================================================
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.item, menu);
		return true;
	}

	/**
	 * Titles are rebuilt each time the menu opens so they describe the action the current state
	 * allows.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_download);

		// A saved item offers removal, an unsaved one offers saving.
		if (mCurrentItem != null && mCurrentItem.cached) menuItem.setTitle(getText(R.string.menu_unsave_page));
		else menuItem.setTitle(getText(R.string.menu_save_page));

		menuItem = menu.findItem(R.id.menu_image_fit);
		if (imageFit) menuItem.setTitle(getText(R.string.menu_image_normal_width));
		else menuItem.setTitle(getText(R.string.menu_image_screen_fit));

		// image toggle
		menuItem = menu.findItem(R.id.menu_load_image);
		if (loadImages) menuItem.setTitle(getText(R.string.menu_image_hide));
		else menuItem.setTitle(getText(R.string.menu_image_show));

		// inversion
		menuItem = menu.findItem(R.id.menu_inversion);
		if (nightMode) menuItem.setTitle(getText(R.string.menu_day_mode));
		else menuItem.setTitle(getText(R.string.menu_night_mode));

		// go back
		menuItem = menu.findItem(R.id.menu_go_back);
		WebView wv = getCurrentWebView();
		// Go back is only enabled when the current page has history to return to.
		if (wv != null && wv.canGoBack()) menuItem.setEnabled(true);
		else menuItem.setEnabled(false);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		final Context context = getApplicationContext();

		switch (item.getItemId()) {

		case R.id.menu_fullscreen:
			toggleFullscreen();
			break;

		case R.id.menu_download:
			if (mCurrentItem != null) {
				// Removal deletes files and updates the provider; errors it throws are shown as a
				// toast.
				if (mCurrentItem.cached) try {
					unsavePage();
				} catch (Exception e) {
					ReaderHelper.showToast(context, e.getLocalizedMessage());
				}
				else {
					// Saving is handed to ReaderHelper.savePage and the local flag is set right
					// away so the menu title flips.
					ReaderHelper.savePage(this, String.valueOf(mCurrentItem.id));
					mCurrentItem.cached = true;
				}
			}
			break;

		case R.id.menu_tag:
			if (mCurrentItem != null) {
				Intent tagIntent = new Intent(this, EditTagActivity.class);
				tagIntent.putExtra("itemId", mCurrentItem.id);
				startActivity(tagIntent);
			}
			break;

		case R.id.menu_inversion:
			toggleInverse();
			break;

		case R.id.menu_go_back:
			goBack();
			break;

		case R.id.menu_load_image:
			// Flips both the stored preference and the field; only the current page is changed
			// here, and pages created later read loadImages in setupWebView.
			if (loadImages) {
				Prefs.setItemLoadImages(context, 0);
				loadImages = false;
				item.setTitle(getText(R.string.menu_image_hide));
			} else {
				Prefs.setItemLoadImages(context, 1);
				loadImages = true;
				item.setTitle(getText(R.string.menu_image_show));
			}
			WebView wv = getCurrentWebView();
			if (wv != null) {
				wv.getSettings().setLoadsImagesAutomatically(loadImages);
				// Network images are blocked exactly when automatic image loading is off.
				wv.getSettings().setBlockNetworkImage(loadImages ? false : true);
			}
			break;

		case R.id.menu_image_fit:
			ItemWebView wiv = (ItemWebView) getCurrentWebView();
			if (wiv != null) {
				// The image-fit script is run as a javascript: URL, which needs scripts enabled
				// even if the subscription turned them off.
				wiv.getSettings().setJavaScriptEnabled(true);
				if (imageFit) {
					wiv.loadUrl(HtmlUtils.getImageFitJs(false, false));
					item.setTitle(getText(R.string.menu_image_screen_fit));
					Prefs.setItemImageFit(context, false);
				} else {
					// The second argument is true whenever the page is not the feed summary.
					wiv.loadUrl(HtmlUtils.getImageFitJs(true, (!wiv.isFeedLoaded())));
					item.setTitle(getText(R.string.menu_image_normal_width));
					Prefs.setItemImageFit(context, true);
				}
				imageFit = !imageFit;
				// Stored on the view so bindItemView restores imageFit when the user returns to
				// this page.
				wiv.mImageFit = imageFit;
			}
			break;
		default:
			consume = false;
			break;
		}
		return consume;
	}

	// ==========================================================================================
	// KEY EVENTS
	// ==========================================================================================
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed only for actions 1 and 2; other values, and the menu key after
		// showing the controls, fall through to the default handling.
		boolean consume = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			switch (volumeKeyAction) {
			case 1:
				// At the first item a toast is shown instead of moving.
				if (!hasPrevious) {
					ReaderHelper.showToast(this, getText(R.string.item_first));
					return consume;
				}
				previousItem();
				return consume;
			case 2:
				pageUp();
				return consume;
			}

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			switch (volumeKeyAction) {
			case 1:
				if (!hasNext) {
					ReaderHelper.showToast(this, getText(R.string.item_last));
					return consume;
				}
				nextItem();
				return consume;
			case 2:
				pageDown();
				return consume;
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Shows the control bars, then still lets the menu open through the superclass.
			bindTouchControlViews();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key is swallowed.
			return consume;
		}
		consume = super.onKeyDown(keyCode, event);
		return consume;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The matching key-up is consumed whenever any volume action is configured.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && volumeKeyAction > 0) return true;
		else return super.onKeyUp(keyCode, event);
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean consume = true;
		// A long press on back goes straight home instead of one step back.
		if (keyCode == KeyEvent.KEYCODE_BACK) ReaderHelper.goHome(this);
		else consume = super.onKeyLongPress(keyCode, event);
		return consume;
	}

	// ==========================================================================================
	// FACTORS
	// ==========================================================================================
	private void pageUp() {
		WebView wv = getCurrentWebView();
		if (wv != null) {
			// Scrolls by part of the view rather than to the top, then hides the controls as a
			// scroll gesture would.
			wv.pageUp(false);
			hideTouchControlViews();
		}
	}

	private void pageDown() {
		WebView wv = getCurrentWebView();
		if (wv != null) {
			wv.pageDown(false);
			hideTouchControlViews();
		}
	}

	public void translate(String to) {
		ItemWebView wv = (ItemWebView) getCurrentWebView();
		// Uses the live page URL in web mode, otherwise the item link, which assumes mCurrentItem
		// is set.
		if (wv != null) wv.loadUrl(TRANSLATE_URL + to + "&u=" + URLEncoder.encode(wv.isWebLoaded() ? wv.getUrl() : mCurrentItem.link));
	}

	private void setCurrentItem(long currentItemId, boolean withCategory) {
		Context context = getApplicationContext();

		// Loads the item from the provider; if it is gone mCurrentItem becomes null and the
		// toolbar binding and actions skip it.
		mCurrentItem = Item.getItemById(context, currentItemId, withCategory);
		if (mCurrentItem != null) {
			// Publishes the position on the shared filter with updatePosition set, for code
			// outside this screen that reads it.
			ReaderHelper.itemFilter.position = mCurrentItemPosition;
			ReaderHelper.itemFilter.updatePosition = true;
			putCachedSub(mCurrentItem.subId);
		}
	}

	private WebView getCurrentWebView() {
		// Null until InitTask has attached the adapter, and also when the current page is not
		// instantiated.
		if (mAdapter == null || mViewPager == null) return null;
		return mAdapter.getItem(mViewPager.getCurrentPosition());
	}

	/**
	 * Expects the cursor to sit on the current row, since hasNext and hasPrevious come from its
	 * position.
	 */
	private void bindItemView(ItemWebView wv) {

		if (mItemsCursor != null) {
			// With 5 rows and the cursor at 4, isLast is true, so hasNext is false and the next
			// button turns invisible while keeping its space.
			hasNext = !mItemsCursor.isLast();
			if (mItemsCursor.isFirst()) hasPrevious = false;
			else hasPrevious = true;
			mNextButton.setVisibility((hasNext) ? View.VISIBLE : View.INVISIBLE);
			mPreviousButton.setVisibility((hasPrevious) ? View.VISIBLE : View.INVISIBLE);

			Item item = mCurrentItem;
			if (item != null) {
				starView.setImageResource((mCurrentItem.starred) ? R.drawable.ic_star_checked : R.drawable.ic_star_unchecked);

				keepUnreadView.setImageResource((mKeepUnreadItemIds.contains(mCurrentItem.id)) ? R.drawable.ic_check_read : R.drawable.ic_check_unread);

				if (item.hasMedia()) findViewById(R.id.icon_media).setVisibility(View.VISIBLE);
				else findViewById(R.id.icon_media).setVisibility(View.GONE);

				// Each unread item shown joins the set later synced as read, unless
				// toggleKeepUnread takes it out again.
				if (!item.read) mReadItemIds.add(item.id);

				if (wv != null) {
					bindViewButton(wv.mViewMode, item.cached, wv.mReadabilityLoaded);
					wv.requestFocus(View.FOCUS_FORWARD);
					// The shared imageFit flag follows the page being shown.
					imageFit = wv.mImageFit; // set saved state from when WebView was destroy
				} else bindViewButton(0, item.cached, false);

				bindTouchControlViews();
			}
		}
	}

	/**
	 * Hidden in feed mode; the icon shows whether readability is applied.
	 */
	private void bindReadabilityButton(boolean visible, boolean readabilityLoaded) {
		ImageView imageView = (ImageView) findViewById(R.id.readability);
		imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		imageView.setImageResource(readabilityLoaded ? R.drawable.ic_bar_readability_checked : R.drawable.ic_bar_readability);
	}

	private void bindSubTitleView(int position) {
		TextView numberOfView = (TextView) findViewById(R.id.number_of);

		StringBuilder buffNumber = new StringBuilder(128);
		// Without a cursor the counter is cleared to an empty string.
		if (mItemsCursor != null) {
			buffNumber.append(position);
			buffNumber.append("/");
			buffNumber.append(mItemsCursor.getCount());
		}
		numberOfView.setText(buffNumber);
	}

	private void bindViewButton(int view, boolean hasCache, boolean readabilityLoaded) {
		// Highlights the active mode's button; unknown modes are drawn as feed mode.
		switch (view) {
		default: // feed
			mCacheView.setTextColor(0xFFFFFFFF);
			mFeedView.setTextColor(0xFF7389A6);
			mWwwView.setTextColor(0xFFFFFFFF);
			bindReadabilityButton(false, readabilityLoaded);
			break;
		case 1: // web
			mCacheView.setTextColor(0xFFFFFFFF);
			mFeedView.setTextColor(0xFFFFFFFF);
			mWwwView.setTextColor(0xFF7389A6);
			bindReadabilityButton(true, readabilityLoaded);
			break;
		case 2: // cache
			mCacheView.setTextColor(0xFF7389A6);
			mFeedView.setTextColor(0xFFFFFFFF);
			mWwwView.setTextColor(0xFFFFFFFF);
			bindReadabilityButton(true, readabilityLoaded);
			break;
		}

		// The cache button shows when a saved copy exists or the saved copy is what is being
		// shown.
		mCacheView.setVisibility((hasCache || view == 2) ? View.VISIBLE : View.GONE);
	}

	public void nextItem() {
		// The move triggers onPageSelected, which does all the rebinding.
		mViewPager.moveRight();
	}

	public void previousItem() {
		mViewPager.moveLeft();
	}

	private void loadArticleSummary(WebView wb, Item item) {
		if (wb != null) {
			ItemWebView wv = (ItemWebView) wb;
			wv.loadDataWithBaseURL("file://", createBodyHtml(item), "text/html", "UTF-8", "feed://");
			// Mode 0 marks feed mode for the toolbar and the page-finished handling.
			wv.mViewMode = 0;
		}
	}

	private void loadArticleLink(WebView wv, String link) {
		if (wv != null) {
			if (loadLinkFormat == 1) link = GOOGLE_MOBILIZER_URL + URLEncoder.encode(link);
			else if (loadLinkFormat == 2) link = INSTAPAPER_MOBILIZER_URL + URLEncoder.encode(link);

			wv.loadUrl(link);
		}
	}

	private boolean loadArticleCache(WebView wv, Item item) {
		// Returns true only when the content file exists; otherwise a toast says it was not found
		// and the view is left alone.
		boolean loaded = false;
		if (wv != null && item != null) {
			File contentFile = new File(Environment.getExternalStorageDirectory(), PATH_CACHED_ITEM + item.uid + PATH_CACHED_ITEM_CONTENT);

			ItemWebView wiv = (ItemWebView) wv;

			if (contentFile.exists()) {
				// Mode and format are set before loading so onPageFinished sees them when deciding
				// on readability.
				wiv.mViewMode = 2;
				wiv.mCacheFormat = item.cachedFormat;
				wiv.loadUrl("file://" + contentFile.getAbsolutePath());
				loaded = true;
			} else ReaderHelper.showToast(this, getText(R.string.download_not_found));
		}
		return loaded;
	}

	private void loadReadability(WebView wv) {
		if (wv != null) {
			ItemWebView wiv = (ItemWebView) wv;
			// Readability never applies to the feed summary.
			if (wiv.isFeedLoaded()) return;

			// First call injects the readability script; the second call undoes it by reloading.
			if (!wiv.mReadabilityLoaded) {
				wiv.getSettings().setJavaScriptEnabled(true);
				wiv.loadUrl(HtmlUtils.getReadabilityJs());
				wiv.mReadabilityLoaded = true;

				// Inversion is applied again because the readability script rewrites the page.
				if (nightMode) wiv.loadUrl(HtmlUtils.getInverseJs(true));
			} else {
				if (!wiv.isWebLoaded() && !wiv.isCacheLoaded()) bindItemView(wiv);
				else wiv.reload();
				wiv.mReadabilityLoaded = false;
				// Tells the next onPageFinished to skip automatic readability once, so the reload
				// is not turned back into readability mode.
				wiv.mReadabilityIntercepted = true;
			}
		}
	}

	private void bindTouchControlViews() {
		// Acts only while the item bar is not visible, then fades in each bar whose preference
		// allows it.
		if (itemControls.getVisibility() != View.VISIBLE) {
			if (zoomControls.getVisibility() != View.VISIBLE && showZoomButtons) zoomControls.setVisibility(View.VISIBLE);

			if (actionControls.getVisibility() != View.VISIBLE && showNavigationBar) {
				actionControls.startAnimation(fadeInAnimation);
				actionControls.setVisibility(View.VISIBLE);
			}
			if (itemControls.getVisibility() != View.VISIBLE && showItemBar) {
				itemControls.startAnimation(fadeInAnimation);
				itemControls.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideTouchControlViews() {
		// Bars are hidden only when auto-hide is enabled; otherwise they stay as they are.
		if (controlAutoHide) {
			if (zoomControls.getVisibility() == View.VISIBLE) {
				zoomControls.startAnimation(fadeOutAnimation);
				zoomControls.setVisibility(View.GONE);
			}
			if (actionControls.getVisibility() == View.VISIBLE) {
				actionControls.startAnimation(fadeOutAnimation);
				actionControls.setVisibility(View.GONE);
			}
			if (itemControls.getVisibility() == View.VISIBLE) {
				itemControls.startAnimation(fadeOutAnimation);
				itemControls.setVisibility(View.GONE);
			}
		}
	}

	// ==========================================================================================
	// Append footer / header to web pages
	// ==========================================================================================

	private String createBodyHtml(Item item) {
		// Builds the header (linked title, author, source name, relative time) and the item body,
		// then fills the template; a null item gives an empty string.
		if (item == null) return "";
		final Context context = getApplicationContext();

		final StringBuilder buff = new StringBuilder();
		buff.append("<div id=\"main\">");
		buff.append("<div id=\"item_head\">");

		String link = item.link;
		// The title link follows the same loadLinkFormat rule as loadArticleLink.
		if (loadLinkFormat == 1) link = GOOGLE_MOBILIZER_URL + URLEncoder.encode(link);
		else if (loadLinkFormat == 2) link = INSTAPAPER_MOBILIZER_URL + URLEncoder.encode(link);

		// Link, title, author and source name are HTML-escaped, while the item content is inserted
		// as markup.
		buff.append("<a href=\"").append(TextUtils.htmlEncode(link)).append("\"><h1>").append(TextUtils.htmlEncode(String.valueOf(item.title))).append("</h1></a>");
		if (item.author != null && item.author.length() > 0) {
			buff.append("<div class=\"author\">by ").append(TextUtils.htmlEncode(item.author)).append("</div>");
		}
		buff.append("</div>");

		Subscription sub = getCachedSub(item.subId);
		String subscription = (sub != null) ? sub.title : "";
		// Falls back to item.sharer when no subscription title is available.
		buff.append("<div id=\"item_sub\"><span class=\"subscription\">").append(TextUtils.htmlEncode(String.valueOf((subscription.length() > 0) ? subscription : item.sharer))).append("</span>");
		// publishedTime is in seconds; multiplying by 1000L in long arithmetic gives milliseconds,
		// e.g. 1,300,000,000 s becomes 1,300,000,000,000 ms without int overflow.
		buff.append("<span class=\"time\">").append(Utils.formatTimeAgo(context, item.publishedTime * 1000L)).append("</span></div>");
		buff.append("<div id=\"item_content\">").append((item.content == null) ? "" : item.content).append("</div>");
		buff.append("</div>");

		String content = buff.toString();
		String html = BODY_HTML;
		// E.g. fontSize 14 gives "font-size:14pt".
		html = html.replace("%fontSize%", "" + fontSize);
		if (ReaderHelper.isDarkTheme || nightMode) html = html.replace("%bodyClass%", "dark");
		// The body is substituted last, so placeholder text inside item content is never replaced.
		html = html.replace("%body%", content);

		return html;
	}

	// ==========================================================================================
	// ITEM ACTION BARS
	// ==========================================================================================
	private void markAsRead(final Item item) {
		// Already read items and items kept unread are left untouched; errors from the manager are
		// ignored.
		if (item == null || item.read) return;
		if (mKeepUnreadItemIds.contains(item.id)) return;

		try {
			long[] itemIds = { item.id };
			ReaderManager.newInstance(this).markAsReadTask(itemIds, null, false, false);
		} catch (Exception e) {}
	}

	private void keepUnread(final Item item) {
		if (item == null) return;
		try {
			long[] itemIds = { item.id };
			// The id goes in the second array argument, unlike markAsRead which uses the first.
			ReaderManager.newInstance(this).markAsReadTask(null, itemIds, true, true);
		} catch (Exception e) {}
	}

	private void toggleKeepUnread() {
		if (mCurrentItem == null) return;
		// Undoing keep-unread returns the item to the read set so it is synced on destroy, and
		// marks it read now.
		if (mKeepUnreadItemIds.contains(mCurrentItem.id)) {
			keepUnreadView.setImageResource(R.drawable.ic_check_unread);
			mReadItemIds.add(mCurrentItem.id);
			mKeepUnreadItemIds.remove(mCurrentItem.id);
			markAsRead(mCurrentItem);
			ReaderHelper.showToast(this, getText(R.string.item_mark_as_read));
		} else {
			// Keeping unread takes the item out of the read set so destroyItems will not mark it
			// read.
			keepUnreadView.setImageResource(R.drawable.ic_check_read);
			mReadItemIds.remove(mCurrentItem.id);
			mKeepUnreadItemIds.add(mCurrentItem.id);
			keepUnread(mCurrentItem);
			ReaderHelper.showToast(this, getText(R.string.item_keep_unread));
		}
	}

	private void toggleStar() {
		if (mCurrentItem == null) return;

		// The icon and the local flag change at once; the server update follows in StarItemTask.
		if (mCurrentItem.starred) { // unstar
			starView.setImageResource(R.drawable.ic_star_unchecked);
			mCurrentItem.starred = false;
		} else { // star
			starView.setImageResource(R.drawable.ic_star_checked);
			mCurrentItem.starred = true;
		}

		new StarItemTask().execute(mCurrentItem.starred);
	}

	private class StarItemTask extends AsyncTask<Boolean, Void, Void> {
		// the item shown when the star was tapped, not the one shown when the task runs
		private final Item item = mCurrentItem;

		@Override
		protected Void doInBackground(Boolean... params) {
			// The new starred state chosen on the main thread.
			boolean starred = params[0];
			ReaderManager apiHelper = ReaderManager.newInstance(getApplicationContext());
			apiHelper.editItemStar(item, starred);
			return null;
		}
	}

	private void unsavePage() throws IOException, ReaderException {
		Context context = getApplicationContext();

		// Reads the item fresh so the cached flag reflects the provider, and returns quietly if it
		// is gone or not saved.
		Item item = Item.getItemById(context, mCurrentItem.id, false);
		if (item == null || !item.cached) return;

		// delete cached files
		File contentFile = new File(Environment.getExternalStorageDirectory(), PATH_CACHED_ITEM + item.uid);
		// Removes the whole uid directory, not just content.html.
		if (contentFile.exists()) IOUtilities.deleteDirectory(contentFile);

		// edit cached item state
		ReaderManager rm = ReaderManager.newInstance(context);
		// Marks the item as not saved in the provider before the local flag is cleared.
		rm.editAsCached(item.id, 0, false);

		mCurrentItem.cached = false;
	}

	// ==========================================================================================
	// OTHERS
	// ==========================================================================================
	private void toggleFullscreen() {
		Context context = getApplicationContext();
		// The preference is read before ReaderHelper.toggleFullscreen is called, so the views are
		// set for the opposite of the state read here.
		if (Prefs.isFullscreen(context)) {
			findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.nav_seperator).setVisibility(View.VISIBLE);
			findViewById(R.id.fullscreen_off).setVisibility(View.GONE);
		} else {
			findViewById(R.id.title_bar).setVisibility(View.GONE);
			findViewById(R.id.nav_seperator).setVisibility(View.GONE);
			findViewById(R.id.fullscreen_off).setVisibility(View.VISIBLE);
		}
		ReaderHelper.toggleFullscreen(this);
	}

	private void toggleInverse() {
		WebView wv = getCurrentWebView();
		// Only the shown page is inverted now; pages that finish loading later get inversion in
		// onPageFinished. Without a current page neither the preference nor nightMode changes.
		if (wv != null) {
			wv.getSettings().setJavaScriptEnabled(true);
			if (nightMode) {
				wv.loadUrl(HtmlUtils.getInverseJs(false));
				Prefs.setItemViewInverse(this, false);
				nightMode = false;
			} else {
				wv.loadUrl(HtmlUtils.getInverseJs(true));
				Prefs.setItemViewInverse(this, true);
				nightMode = true;
			}
		}
	}

	private void inversePage(WebView wv) {
		// Scripts are enabled first because the inversion runs as a javascript: URL.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(HtmlUtils.getInverseJs(true));
	}

	private void goBack() {
		WebView wv = getCurrentWebView();
		if (wv != null) wv.goBack();
	}

	private ItemWebView setupWebView(int position) {
		mItemsCursor.moveToPosition(position);
		// The item is read from the row at this page's position, which may not be the shown one.
		Item item = new Item(mItemsCursor);
		// a neighbouring page leaves the cursor on the current item
		if (mCurrentItemPosition != -1) mItemsCursor.moveToPosition(mCurrentItemPosition);
		ItemWebView webView = new ItemWebView(this, (disableSwipingNav) ? null : mViewPager);
		// The item id tag lets onPageFinished tell whether a finishing page is the one on screen.
		webView.setTag(item.id);

		if (ReaderHelper.isDarkTheme || nightMode) webView.setBackgroundColor(Color.BLACK);
		WebSettings settings = webView.getSettings();
		settings.setLoadsImagesAutomatically(loadImages);
		settings.setBlockNetworkImage(loadImages ? false : true);
		// Cached resources are used even when stale, falling back to the network.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Above ECLAIR_MR1 the plugin state comes from the preference; older releases get plugins
		// turned off.
		if (ReaderHelper.getBuildVersion() > Build.VERSION_CODES.ECLAIR_MR1) settings.setPluginState(ReaderHelper.getPluginState(pluginState));
		else settings.setPluginsEnabled(false);

		// Scripts default to on here; a known subscription overrides this with its own setting
		// below.
		settings.setJavaScriptEnabled(true);
		// before API 17 a page could reach any public method of the bridge by reflection
		if (ReaderHelper.getBuildVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "backdoor");
		webView.setWebViewClient(new BodyWebViewClient());
		webView.setOnCreateContextMenuListener(new WebViewContextListener());
		webView.setOnTouchListener(new WebViewTouchListener());

		boolean contentLoaded = (item.content != null && item.content.length() != 0);
		boolean loadLink = false;

		Subscription sub = getCachedSub(item.subId);
		if (sub != null) {
			webView.getSettings().setJavaScriptEnabled(sub.javascript);
			// displayContent 1 makes the subscription open the link instead of the summary.
			loadLink = (sub.displayContent == 1);
			webView.mImageFit = sub.imageFit;
		}

		boolean cached = false;
		if (item.cached) {
			webView.mHasCache = true;
			// Without the auto-load preference the cached flag only makes the cache button
			// available.
			if (autoloadCache) cached = loadArticleCache(webView, item);
		}

		// Order: saved copy first, then the link when there is no content or the subscription asks
		// for it, else the summary. E.g. an unsaved item with content and displayContent 0 shows
		// the summary.
		if (cached) {
			webView.mViewMode = 2;
			webView.mCacheFormat = item.cachedFormat;
		} else if (!contentLoaded || loadLink) {
			loadArticleLink(webView, item.link);
		} else {
			loadArticleSummary(webView, item);
		}

		return webView;
	}

	/**
	 * Uses fling timing to tell a tap that stops a moving page from a tap that should show the
	 * controls.
	 */
	class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startFlingTime = System.currentTimeMillis();
			// Returning false leaves the event unconsumed so the WebView still scrolls.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// E.g. a touch 300 ms after a fling while scrolling sets stopScrolling, so the tap
			// only ends the scroll; after 500 ms scrolling is cleared and the tap shows the
			// controls.
			if (System.currentTimeMillis() - startFlingTime > flingTimeThreshold) {
				isScrolling = false;
			} else if (isScrolling) {
				stopScrolling = true;
			}
			return super.onDown(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (stopScrolling) {
				isScrolling = false;
				stopScrolling = false;
			} else if (!isScrolling || (System.currentTimeMillis() - startFlingTime) > flingTimeThreshold) {
				bindTouchControlViews();
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Any scroll hides the control bars and cancels a pending stop.
			isScrolling = true;
			stopScrolling = false;
			hideTouchControlViews();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private class WebViewContextListener implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu always targets the shown page, whose hit-test result gives the image source
			// or link URL.
			final WebView webView = getCurrentWebView();
			if (webView == null) return;
			final WebView.HitTestResult result = webView.getHitTestResult();

			MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {

				public boolean onMenuItemClick(MenuItem item) {
					boolean consume = true;
					// The URL of the pressed image or link from the hit test taken when the menu
					// opened.
					final String link = result.getExtra();

					switch (item.getItemId()) {

					// The menu ids are local numbers matching the menu.add calls below.
					case 38: // download image
						ReaderHelper.downloadMedia(ItemActivity.this, link, ReaderAPI.getDownloadMediaFileName(link, null), "image/png");
						break;

					case 35: // copy url
						try {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(link);
						} catch (Error e) {
							ReaderHelper.showToast(ItemActivity.this, e.getLocalizedMessage());
						}
						break;
					case 31: // view image
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(intent);
						} catch (Exception e) {
							ReaderHelper.showToast(ItemActivity.this, e.getLocalizedMessage());
						}
						break;
					case 33: // view link
						// Opens the link inside the same page view instead of another app.
						webView.loadUrl(link);
						break;
					case 34: // open link
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 36: // share link
						ReaderHelper.sendTo(ItemActivity.this, link);
						break;
					case 37: // show caption
						// Scripts are enabled before running the caption script on the pressed
						// image.
						webView.getSettings().setJavaScriptEnabled(true);
						webView.loadUrl(HtmlUtils.getImageTitleJs(link));
						break;
					default:
						consume = false;
						break;
					}
					return consume;
				}
			};

			// Images get view, save, copy and caption entries; links get open, open in browser,
			// copy and share; other hits get no menu.
			if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				menu.add(0, 31, 0, getText(R.string.item_view_image)).setOnMenuItemClickListener(handler);
				menu.add(0, 38, 0, getText(R.string.item_save_image)).setOnMenuItemClickListener(handler);
				menu.add(0, 35, 0, getText(R.string.item_copy_image_url)).setOnMenuItemClickListener(handler);
				menu.add(0, 37, 0, getText(R.string.item_view_caption)).setOnMenuItemClickListener(handler);
				menu.setHeaderTitle(result.getExtra());
			} else if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
				menu.add(0, 33, 0, getText(R.string.txt_open)).setOnMenuItemClickListener(handler);
				menu.add(0, 34, 0, getText(R.string.menu_open_in_browser)).setOnMenuItemClickListener(handler);
				menu.add(0, 35, 0, getText(R.string.item_copy_link_url)).setOnMenuItemClickListener(handler);
				menu.add(0, 36, 0, getText(R.string.item_share_link)).setOnMenuItemClickListener(handler);
				menu.setHeaderTitle(result.getExtra());
			}
		}

	}

	private class WebViewTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	}

	public class WebViewJavaScriptInterface {

		@JavascriptInterface
		public void showCaption(String title, String caption) {
			// A non-cancelable dialog with the caption, closed only by its OK button.
			new AlertDialog.Builder(ItemActivity.this) //
					.setTitle(title).setMessage(caption)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false)
					.create()
					.show();
		}
	}

	private class BodyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Store links go to an outside app, "readability:" links toggle readability, and every
			// other URL is loaded in the same view; returning true stops the WebView from also
			// loading it.
			if (url.startsWith("https://market.android.com/details?id=") || url.startsWith("market:")) {
				ItemActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else if (url.startsWith("readability:")) {
				loadReadability(view);
			} else view.loadUrl(url);
			// Any followed link switches the view background to white.
			view.setBackgroundColor(Color.WHITE);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.startsWith("feed:")) loadArticleSummary(view, mCurrentItem);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebView currWebView = getCurrentWebView();
			ItemWebView wv = (ItemWebView) view;
			// Every finished load clears the readability flag, since the page is new.
			wv.mReadabilityLoaded = false;

			// Non-file pages mean web mode; the summary and the saved copy use file URLs and keep
			// the mode set when they were loaded.
			if (!url.startsWith("file:")) {
				wv.mViewMode = 1;
				// Comparing item id tags keeps a neighbouring page that finishes in the background
				// from changing the toolbar for the shown one.
				if (currWebView != null && currWebView.getTag().equals(wv.getTag())) bindViewButton(1, wv.mHasCache, false);
			}

			// Readability runs automatically for web pages when the preference is on, and for
			// saved copies with format 3 or more, unless it was just toggled off, in which case
			// the flag is cleared for the next load.
			if (!wv.mReadabilityIntercepted && ((wv.isWebLoaded() && autoReadability) || (wv.isCacheLoaded() && wv.mCacheFormat >= 3))) {
				loadReadability(wv);
				if (currWebView != null && currWebView.getTag().equals(wv.getTag())) //
				bindViewButton(wv.mViewMode, wv.mHasCache, true);
			} else wv.mReadabilityIntercepted = false;

			// The summary gets dark colours from the template class, so only other pages need the
			// inversion script.
			if (!wv.isFeedLoaded() && nightMode) inversePage(wv);

			if (imageFit) {
				wv.getSettings().setJavaScriptEnabled(true);
				// Image fit is applied to every finished page while the flag is on, with the
				// second argument true for any page that is not the summary.
				wv.loadUrl(HtmlUtils.getImageFitJs(true, (!wv.isFeedLoaded()) ? true : false));
			}

			progressBar.setVisibility(View.GONE);
		}

	}

	// ==========================================================================================
	// STATES
	// ==========================================================================================
	@Override
	public void onResume() {
		super.onResume();
		// setupWebView and the pager may have moved the shared cursor while paused, so it is put
		// back on the shown row.
		if (mCurrentItemPosition != -1 && mItemsCursor != null) mItemsCursor.moveToPosition(mCurrentItemPosition); // restore cursor state
	}

	public void onSaveInstanceState(Bundle outState) {
		if (mReadItemIds != null) {
			// The sets are written as long arrays under the keys InitTask reads back.
			long[] readIds = new long[mReadItemIds.size()];
			int i = 0;
			for (long id : mReadItemIds) readIds[i++] = id;
			outState.putLongArray("readIds", readIds);
		}

		if (mKeepUnreadItemIds != null) {
			long[] keepUnreadIds = new long[mKeepUnreadItemIds.size()];
			int i = 0;
			for (long id : mKeepUnreadItemIds) keepUnreadIds[i++] = id;
			outState.putLongArray("keepUnreadIds", keepUnreadIds);
		}

		if (mCurrentItem != null) outState.putLong("itemId", mCurrentItem.id);

		if (mItemsCursor != null) outState.putInt("cursorPosition", mItemsCursor.getPosition());

		// The shared filter adds its own state and reading time to the bundle before it is saved.
		Bundle bundle = ReaderHelper.itemFilter.saveItemFilterState(outState);
		super.onSaveInstanceState(ReaderHelper.itemFilter.saveReadingTime(bundle));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Captures the shown row so onResume can restore the cursor.
		if (mItemsCursor != null) mCurrentItemPosition = mItemsCursor.getPosition(); // save cursor state
	}

	@Override
	public void onDestroy() {
		destroyItems();
		super.onDestroy();
	}

	private void destroyItems() {
		long[] readItemsCache = null;
		Set<Long> tempSet = mReadItemIds;

		if (tempSet != null && tempSet.size() != 0) {
			// When the activity is only being recreated, the shown item is held back and stays in
			// the set to be synced later. E.g. {3, 7, 9} with item 7 shown syncs [3, 9] and leaves
			// {7}.
			boolean keepCurItem = !isFinishing() && mCurrentItem != null;
			if (keepCurItem) tempSet.remove(mCurrentItem.id);
			readItemsCache = new long[tempSet.size()];
			int i = 0;
			for (long id : tempSet) readItemsCache[i++] = id;
			tempSet.clear();
			if (keepCurItem) tempSet.add(mCurrentItem.id);
		}

		try {
			ReaderManager apiHelper = ReaderManager.newInstance(getApplicationContext());
			// readItemsCache stays null when no items were collected.
			apiHelper.syncAsRead(readItemsCache);
		} catch (Exception e) {
			ReaderHelper.showToast(this, e.getLocalizedMessage());
		}

		if (mItemsCursor != null) {
			// After closing, the adapter's count drops to zero.
			mItemsCursor.close();
			mItemsCursor = null;
		}
	}

	private class InitTask extends AsyncTask<Bundle, Void, Long> {

		/**
		 * Applies the bundle to the shared filter, restores both id sets, opens the cursor and
		 * positions it on the item to show.
		 */
		protected Long doInBackground(Bundle... params) {
			Context context = getApplicationContext();
			Bundle bundle = params[0];
			long tempItemId = 0;

			if (bundle != null) {
				boolean forceRecreate = bundle.getBoolean("force_recreate", false);
				// A forced restart clears any subscription or tag, starts a new reading time and
				// takes unread-only from the extra.
				if (forceRecreate) {
					ReaderHelper.itemFilter.clearSubTag();
					ReaderHelper.itemFilter.readingTime = System.currentTimeMillis();
					ReaderHelper.itemFilter.unread = bundle.getBoolean("unreadOnly", false);
				} else if (bundle.containsKey("unreadOnly")) ReaderHelper.itemFilter.unread = true;

				long subId = bundle.getLong("subId", 0);
				// A positive subscription id filters by subscription; otherwise a tag uid, when
				// given, filters by tag and clears the subscription.
				if (subId > 0) {
					ReaderHelper.itemFilter.sub = Subscription.getSubById(context, subId, false);
				} else {
					String tagUid = bundle.getString("tagUid");
					if (tagUid != null) {
						ReaderHelper.itemFilter.tag = Tag.getTagByUid(context, tagUid, false);
						ReaderHelper.itemFilter.sub = null;
					}
				}
				tempItemId = bundle.getLong("itemId", 0);
				// reload state
				long[] array = bundle.getLongArray("readIds");
				if (array != null) {
					// Sized at twice the count so the set holds all ids without growing.
					mReadItemIds = new HashSet<Long>(array.length * 2);
					for (long id : array) mReadItemIds.add(id);
				}
				array = bundle.getLongArray("keepUnreadIds");
				if (array != null) {
					mKeepUnreadItemIds = new HashSet<Long>(array.length * 2);
					for (long id : array) mKeepUnreadItemIds.add(id);
				}
			}

			// A saved or passed reading time replaces the one set above.
			if (bundle != null && bundle.containsKey("readingTime")) ReaderHelper.itemFilter.readingTime = bundle.getLong("readingTime");

			// load cursor
			if (mItemsCursor != null) {
				mItemsCursor.close();
				mItemsCursor = null;
			}

			mItemsCursor = new Item.FilterCursor(ReaderManager.getItemCursor(context, ReaderHelper.itemFilter));
			int size = (mItemsCursor == null) ? 0 : mItemsCursor.getCount();

			// With no rows null is returned and onPostExecute attaches nothing, leaving an empty
			// pager.
			if (size == 0) {
				if (mItemsCursor != null) mItemsCursor.close();
				return null;
			} else {
				// The saved position defaults to 0; the cursor must be on that row before getId
				// below.
				mCurrentItemPosition = (bundle != null) ? bundle.getInt("cursorPosition", 0) : 0;
				mItemsCursor.moveToPosition(mCurrentItemPosition);

				// An explicit item id wins over the id of the row at the saved position.
				long itemId = (tempItemId != 0) ? tempItemId : mItemsCursor.getId();
				setCurrentItem(itemId, false);

				return itemId;
			}
		}

		protected void onPostExecute(Long currentItem) {
			// Nothing to show, or the activity was destroyed before the task finished.
			if (currentItem == null || mItemsCursor == null) return;
			// The cursor row chosen in the background becomes the pager's first page.
			int pos = mItemsCursor.getPosition();

			Context context = getApplicationContext();
			ReaderHelper.initSubTitleView(context, ReaderHelper.itemFilter, (TextView) findViewById(R.id.sub_title), (ImageView) findViewById(R.id.sub_icon));
			mViewPager.setInitPosition(pos);
			mAdapter = new ItemsAdapter();
			mViewPager.setAdapter(mAdapter);
		}
	}
}
