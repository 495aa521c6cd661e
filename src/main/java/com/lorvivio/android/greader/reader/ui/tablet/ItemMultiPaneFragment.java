package com.lorvivio.android.greader.reader.ui.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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

public class ItemMultiPaneFragment extends Fragment implements View.OnClickListener {

    private WebViewPager                           mViewPager;
    private int                                    mCurrentItemPosition = -1;
    private Item                                   mCurrentItem;
    private Item.FilterCursor                      mItemsCursor;
    private ItemsAdapter                           mAdapter;

    private boolean                                loadImages, imageFit, disableSwipingNav, showItemBar, nightMode, autoReadability, autoloadCache;
    private int                                    fontSize, pluginState, loadLinkFormat;

    private View                                   progressBar, itemControls;
    private TextView                               mFeedView, mCacheView, mWwwView;
    private ImageButton                            starView, keepUnreadView;
    private HashSet<Long>                          mReadItemIds         = new HashSet<Long>();
    private HashSet<Long>                          mKeepUnreadItemIds     = new HashSet<Long>();
    private WeakHashMap<Long, Subscription>        mCachedSubs          = new WeakHashMap<Long, Subscription>();

    boolean                                        hasPrevious          = false;
    boolean                                        hasNext              = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_multipane_fragment, container, false);

        initViews(v);

        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        new InitTask().execute(bundle);

        return v;
    }

    private void initViews(View v) {
        Context c = getActivity();

        loadImages = Prefs.isItemLoadImages(c);
        fontSize = Prefs.getItemBodyFontSize(c) + 2;
        nightMode = Prefs.isItemViewInverse(c);
        imageFit = Prefs.isItemImageFit(c);
        pluginState = Prefs.getItemPluginState(c);
        autoReadability = Prefs.isAutoReadingMode(c);
        loadLinkFormat = Prefs.getItemLoadLink(c);
        autoloadCache = Prefs.isAutoLoadCache(c);
        disableSwipingNav = Prefs.isDisableSwipingNavigation(c);

        if (ReaderHelper.isDarkTheme || nightMode)
            v.findViewById(R.id.frame).setBackgroundColor(0xff000000);
        if (Prefs.isFullscreen(c))
            v.findViewById(R.id.title_bar).setVisibility(View.GONE);

        mViewPager = (WebViewPager) v.findViewById(R.id.web_view_pager);
        mViewPager.setOnPageChangeListener(new ViewPagerScreenChangedListener());

        showItemBar = Prefs.isShowItemBar(c);
        itemControls = v.findViewById(R.id.item_controls);
        if (!showItemBar) itemControls.setVisibility(View.GONE);

        progressBar = v.findViewById(R.id.progress_bar);
        mFeedView = (TextView) v.findViewById(R.id.feed_view);
        mFeedView.setOnClickListener(this);
        mWwwView = (TextView) v.findViewById(R.id.web_view);
        mWwwView.setOnClickListener(this);
        mCacheView = (TextView) v.findViewById(R.id.cache_view);
        mCacheView.setOnClickListener(this);
        v.findViewById(R.id.readability).setOnClickListener(this);
        v.findViewById(R.id.icon_media).setOnClickListener(this);
        v.findViewById(R.id.browser).setOnClickListener(this);
        v.findViewById(R.id.send).setOnClickListener(this);
        v.findViewById(R.id.share).setOnClickListener(this);

        starView = (ImageButton) v.findViewById(R.id.icon_star);
        starView.setOnClickListener(this);
        keepUnreadView = (ImageButton) v.findViewById(R.id.keep_unread);
        keepUnreadView.setOnClickListener(this);

        if (!Prefs.hasProVersionAccess(c)) {
            AdView adView = new AdView(getActivity(), AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            LinearLayout layout = (LinearLayout) v.findViewById(R.id.ad);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }

        (v.findViewById(R.id.item_menu_button)).setOnClickListener(this);
    }

    // Cached sub
    private Subscription getCachedSub(long subId) {
        Subscription sub = null;

        if (subId != 0) {
            if (mCachedSubs.containsKey(subId)) {
                sub = mCachedSubs.get(subId);
            } else {
                sub = Subscription.getSubById(getActivity(), subId, false);
                if (sub != null) mCachedSubs.put(sub.id, sub);
            }
        }

        return sub;
    }

    private void putCachedSub(long subId) {
        if (subId != 0 && !mCachedSubs.containsKey(subId) && getActivity() != null) {
            Subscription sub = Subscription.getSubById(getActivity(), subId, false);
            if (sub != null) mCachedSubs.put(sub.id, sub);
        }
    }

    // /////////////////////////////////////////////////
    // BUTTON CLICK
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feed_view:
                if (mCurrentItem != null) {
                    loadArticleSummary(getCurrentWebView(), mCurrentItem);
                    bindViewButton(0, mCurrentItem.cached, false);
                }
                break;
            case R.id.web_view:
                if (mCurrentItem != null) {
                    loadArticleLink(getCurrentWebView(), mCurrentItem.link);
                    bindViewButton(1, mCurrentItem.cached, false);
                }
                break;
            case R.id.cache_view:
                if (mCurrentItem != null) {
                    loadArticleCache(getCurrentWebView(), mCurrentItem);
                    bindViewButton(2, mCurrentItem.cached, false);
                }
                break;
            case R.id.icon_star:
                toggleStar();
                break;
            case R.id.keep_unread:
                toggleKeepUnread();
                break;
            case R.id.previous:
                previousItem();
                break;
            case R.id.browser:
                if (mCurrentItem != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentItem.link));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.send:
                if (mCurrentItem != null) ReaderHelper.sendTo(getActivity(), mCurrentItem);
                break;
            case R.id.share:
                prepareQuickAction();
                if (mGrid.getSize() > 0) mGrid.show(v);
                else ReaderHelper.showToast(getActivity(), getText(R.string.service_no_services));
                break;
            case R.id.icon_media:
                if (mCurrentItem != null) {
                    showPodcastDialog(mCurrentItem.id);
                }
                break;
            case R.id.readability:
                ItemWebView feedView = (ItemWebView) getCurrentWebView();
                if (feedView != null) {
                    loadReadability(feedView);
                    bindViewButton(feedView.mViewMode, feedView.mHasCache, feedView.mReadabilityLoaded);
                }
                break;
            case R.id.next:
                nextItem();
                break;
            case R.id.item_menu_button:
                onOptionsMenuClick(v);
                break;
        }
    }

    private QuickActionWidget mGrid;

    private void prepareQuickAction() {
        if (mGrid == null) {
            mGrid = new QuickActionList(getActivity());
            mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_translate, R.string.menu_translate));
            if (Prefs.isEnableFacebook(getActivity())) mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_facebook, R.string.service_facebook_title));
            if (Prefs.isEnableReadItLater(getActivity())) mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_ril, R.string.service_ril_title));
            if (Prefs.isEnableInstapaper(getActivity())) mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_instapaper, R.string.service_instapaper_title));
            if (Prefs.isEnableGoogleMobilizer(getActivity())) mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_google_mobilizer, R.string.service_google_mobilizer_title));
            if (Prefs.isEnableInstapaperMobilizer(getActivity())) mGrid.addQuickAction(new QuickAction(getActivity(), R.drawable.ic_bar_instapaper_mobilizer, R.string.service_instapaper_mobilizer_title));
            mGrid.setOnQuickActionClickListener(mActionListener);
        }
    }

    // Quick Action helper
    private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {

        @Override
        public void onQuickActionClicked(QuickActionWidget widget, int position) {
            int id = widget.getQuickAction(position).mId;
            switch (id) {
                case R.drawable.ic_bar_translate:
                    new TranslateDialog(getActivity(), Prefs.getTranslationLanguage(getActivity()), new OnReadyListener()).show();
                    break;
                case R.drawable.ic_bar_facebook:
                    if (mCurrentItem != null) {
                        Intent intent = new Intent(getActivity(), FacebookActivity.class);
                        intent.putExtra("itemId", mCurrentItem.id);
                        startActivity(intent);
                    }
                    break;
                case R.drawable.ic_bar_ril:
                    if (mCurrentItem != null) {
                        Intent intent = new Intent(getActivity(), ReadItLaterActivity.class);
                        intent.putExtra("itemId", mCurrentItem.id);
                        startActivity(intent);
                    }
                    break;
                case R.drawable.ic_bar_instapaper:
                    if (mCurrentItem != null) {
                        Intent intent = new Intent(getActivity(), InstapaperActivity.class);
                        intent.putExtra("itemId", mCurrentItem.id);
                        startActivity(intent);
                    }
                    break;
                case R.drawable.ic_bar_google_mobilizer:
                case R.drawable.ic_bar_instapaper_mobilizer:
                    if (mCurrentItem != null) {
                        ItemWebView webView = (ItemWebView) getCurrentWebView();
                        if (webView != null) {
                            String link;
                            if (webView.isWebLoaded()) link = webView.getUrl();
                            else
                                link = mCurrentItem.link;

                            if (id == R.drawable.ic_bar_google_mobilizer) webView.loadUrl("http://www.google.com/gwt/x?u=" + URLEncoder.encode(link));
                            else
                                webView.loadUrl("http://www.instapaper.com/m?u=" + URLEncoder.encode(link));
                        }
                    }
                    break;
            }
        }
    };

    private void showPodcastDialog(long itemId) {
        final Item item = Item.getItemById(getActivity(), itemId, false);
        if (item != null) {

            File f = new File(ReaderAPI.getDownloadMediaFileName(item.media, item.uid));

            String title = getText(f.exists() ? R.string.download_play : R.string.txt_download).toString();

            Dialog dialog = new AlertDialog.Builder(this.getActivity()).setTitle(getText(R.string.download_podcast)).setMessage(item.media).setPositiveButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (item != null && item.media != null) {
                        File f = new File(ReaderAPI.getDownloadMediaFileName(item.media, item.uid));
                        if (f.exists()) ReaderHelper.openFile(getActivity(), f, item.mediaType);
                        else if (!item.hasMedia() || Prefs.hasProVersionAccess(getActivity())) ReaderHelper.downloadMedia(getActivity(), item.media, ReaderAPI.getDownloadMediaFileName(item.media, item.uid), item.mediaType);
                        else
                            ReaderHelper.showToast(getActivity(), getText(R.string.limit_podcast_download));
                    }
                }
            }).setNeutralButton(getText(R.string.download_stream), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (item != null && item.media != null) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.media), item.mediaType);
                            startActivity(intent);
                        } catch (Exception e) {
                            ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                        }
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            }).create();

            dialog.show();
        }
    }

    // /////////////////////////////////////////////////
    // VIEW OPERATIOs
    private void setCurrentItem(long itemId, boolean withLoader) {
        if (getActivity() != null) {
            mCurrentItem = Item.getItemById(getActivity(), itemId, withLoader);

            if (mCurrentItem != null) {
                ReaderHelper.itemFilter.position = mCurrentItemPosition;
                ReaderHelper.itemFilter.updatePosition = true;

                putCachedSub(mCurrentItem.subId);
            }
        }
    }

    private WebView getCurrentWebView() {
        return mAdapter == null || mViewPager == null ? null : mAdapter.getItem(mViewPager.getCurrentPosition());
    }

    private void bindItemView(ItemWebView webView) {
        if (mItemsCursor != null) {
            hasNext = !mItemsCursor.isLast();
            hasPrevious = !mItemsCursor.isFirst();

            if (mCurrentItem != null) {
                starView.setImageResource(mCurrentItem.starred ? R.drawable.ic_star_checked : R.drawable.ic_star_unchecked);
                keepUnreadView.setImageResource(mKeepUnreadItemIds.contains(mCurrentItem.id) ? R.drawable.ic_check_read : R.drawable.ic_check_unread);

                if (mCurrentItem.hasMedia()) getActivity().findViewById(R.id.icon_media).setVisibility(View.VISIBLE);
                else
                    getActivity().findViewById(R.id.icon_media).setVisibility(View.GONE);

                if (!mCurrentItem.read) mReadItemIds.add(mCurrentItem.id);

                if (webView != null) {
                    bindViewButton(webView.mViewMode, mCurrentItem.cached, webView.mReadabilityLoaded);
                    webView.requestFocus(View.FOCUS_FORWARD);
                    imageFit = webView.mImageFit;
                } else {
                    bindViewButton(0, mCurrentItem.cached, false);
                }
            }
        }
    }

    private void bindReadabilityButton(boolean visible, boolean readed) {
        if (getActivity() != null) {
            ImageView imageView = (ImageView) getActivity().findViewById(R.id.readability);
            imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            imageView.setImageResource(readed ? R.drawable.ic_bar_readability_checked : R.drawable.ic_bar_readability);
        }
    }

    private void bindSubTitleView(int position) {
        TextView numberOfView = (TextView) getActivity().findViewById(R.id.number_of);

        StringBuilder buffNumber = new StringBuilder(128);
        if (mItemsCursor != null) {
            buffNumber.append(position).append("/").append(mItemsCursor.getCount());
        }

        numberOfView.setText(buffNumber);
    }

    // view modes: 0 = feed, 1 = web, 2 = cache
    private void bindViewButton(int view, boolean hasCache, boolean readabilityLoaded) {
        switch (view) {
            case 1:
                mCacheView.setTextColor(0xffffffff);
                mFeedView.setTextColor(0xffffffff);
                mWwwView.setTextColor(Color.parseColor("#7389a6"));
                bindReadabilityButton(true, readabilityLoaded);
                break;
            case 2:
                mCacheView.setTextColor(Color.parseColor("#7389a6"));
                mFeedView.setTextColor(0xffffffff);
                mWwwView.setTextColor(0xffffffff);
                bindReadabilityButton(true, readabilityLoaded);
                break;
            default:
                mCacheView.setTextColor(0xffffffff);
                mFeedView.setTextColor(Color.parseColor("#7389a6"));
                mWwwView.setTextColor(0xffffffff);
                bindReadabilityButton(false, readabilityLoaded);
                break;
        }
        mCacheView.setVisibility(hasCache || view == 2 ? View.VISIBLE : View.GONE);
    }

    // /////////////////////////////////////////////////
    // WEB BROWSE OPERATIONS
    public void nextItem() {
        mViewPager.moveRight();
    }

    public void previousItem() {
        mViewPager.moveLeft();
    }

    public void pageUp() {
        WebView webView = getCurrentWebView();
        if (webView != null) webView.pageUp(false);
    }

    public void pageDown() {
        WebView webView = getCurrentWebView();
        if (webView != null) webView.pageDown(false);
    }

    private void loadArticleSummary(WebView view, Item item) {
        if (view != null) {
            ItemWebView webView = (ItemWebView) view;
            webView.loadDataWithBaseURL("file://", createBodyHtml(item), "text/html", "UTF-8", "feed://");
            webView.mViewMode = 0;
        }
    }

    private void loadArticleLink(WebView view, String link) {
        if (view != null) {
            if (loadLinkFormat == 1) link = "http://www.google.com/gwt/x?u=" + URLEncoder.encode(link);
            else if (loadLinkFormat == 2) link = "http://www.instapaper.com/m?u=" + URLEncoder.encode(link);

            view.loadUrl(link);
        }
    }

    private boolean loadArticleCache(WebView view, Item item) {
        boolean loaded = false;

        if (view != null && item != null) {
            File f = new File(Environment.getExternalStorageDirectory(), "gReader/cache/" + item.uid + "/content.html");
            ItemWebView webView = (ItemWebView) view;
            if (f.exists()) {
                webView.mViewMode = 2;
                webView.mCacheFormat = item.cachedFormat;
                webView.loadUrl("file://" + f.getAbsolutePath());
                loaded = true;
            } else
                ReaderHelper.showToast(getActivity(), getText(R.string.download_not_found));
        }

        return loaded;
    }

    private void loadReadability(WebView view) {
        if (view != null) {
            ItemWebView webView = (ItemWebView) view;

            if (!webView.isFeedLoaded()) {
                if (!webView.mReadabilityLoaded) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(HtmlUtils.getReadabilityJs());
                    webView.mReadabilityLoaded = true;
                } else {
                    if (!webView.isWebLoaded() && !webView.isCacheLoaded()) bindItemView(webView);
                    else
                        webView.reload();
                    webView.mReadabilityLoaded = false;
                    webView.mReadabilityIntercepted = true;
                }
            }
        }
    }

    private String createBodyHtml(Item item) {
        if (item == null) return "";

        Context c = getActivity();

        // create body
        StringBuilder builder = new StringBuilder();

        builder.append("<div id=\"main\">");

        builder.append("<div id=\"item_head\">");

        String loadUrl = item.link;
        if (loadLinkFormat == 1) loadUrl = "http://www.google.com/gwt/x?u=" + URLEncoder.encode(loadUrl);
        else if (loadLinkFormat == 2) loadUrl = "http://www.instapaper.com/m?u=" + URLEncoder.encode(loadUrl);

        builder.append("<a href=\"").append(TextUtils.htmlEncode(loadUrl)).append("\"><h1>").append(TextUtils.htmlEncode(String.valueOf(item.title))).append("</h1></a>");
        if (item.author != null && item.author.length() > 0) builder.append("<div class=\"author\">by ").append(TextUtils.htmlEncode(item.author)).append("</div>");
        builder.append("</div>");

        Subscription sub = getCachedSub(item.subId);
        String channel = "";
        if (sub != null) channel = sub.title;

        builder.append("<div id=\"item_sub\"><span class=\"subscription\">").append(TextUtils.htmlEncode(String.valueOf(channel.length() > 0 ? channel : item.sharer))).append("</span>");
        builder.append("<span class=\"time\">").append(Utils.formatTimeAgo(c, item.publishedTime * 1000L)).append("</span></div>");
        builder.append("<div id=\"item_content\">").append(item.content == null ? "" : item.content).append("</div>");

        builder.append("</div>");

        String body = builder.toString();

        // create final html
        String html = "<html><head><style type=\"text/css\">" +
        "body {margin:0;padding: 0;font-size:%fontSize%pt;line-height:1.6em;color:#464646;background:#f9f9f9;}" + "body.dark {color:#f9f9f9;background:#000;}" + "h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}"
                + "blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}" + "li {margin-bottom:10%}" + "table {max-width:88%;}" + "embed {width:100%;background:#E4E4E4;}" + "a {color:#1E83CB;text-decoration:none; }"
                + "body.dark a {color:#58b0ff !important;}" + "a img{border:0}" + "body a h1 {color:#464646;}" + "body.dark a h1 {color:#f9f9f9;}" +
                "#main {margin:50px 20px 0 20px}" + "#item_head {border-bottom:1px solid #999;color:#7B8285;}" + "#item_head .author {font-size:.8em;color:#7B8285;}"
                + "#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}" + "#item_sub .subscription {color:#1E83CB;float:left;}"
                + "body.dark #item_sub .subscription {color:#58b0ff !important;}" + "#item_sub .time {float:right;}" + "#item_content {padding-top:5px; display:block;clear:both;}"
                + "</style></head><body class=\"%bodyClass%\">%body%</body></html>";

        html = html.replace("%fontSize%", new StringBuilder(String.valueOf(fontSize)).toString());
        if (ReaderHelper.isDarkTheme || nightMode) html = html.replace("%bodyClass%", "dark");

        return html.replace("%body%", body);
    }

    // /////////////////////////////////////////////////
    // ITEM OPERATIOS
    private void markAsRead(Item item) {
        if (item != null && !mKeepUnreadItemIds.contains(item.id)) {
            try {
                long[] ids = new long[] { item.id };

                ReaderManager rm = ReaderManager.newInstance(getActivity());
                rm.markAsReadTask(ids, null, false, false);
            } catch (Exception e) {}
        }
    }

    private void keepUnread(Item item) {
        if (item != null) {
            try {
                long[] ids = new long[] { item.id };

                ReaderManager rm = ReaderManager.newInstance(getActivity());
                rm.markAsReadTask(null, ids, true, true);
            } catch (Exception e) {}
        }
    }

    private void toggleKeepUnread() {
        if (mCurrentItem != null) {
            if (mKeepUnreadItemIds.contains(mCurrentItem.id)) {
                keepUnreadView.setImageResource(R.drawable.ic_check_unread);
                mReadItemIds.add(mCurrentItem.id);
                mKeepUnreadItemIds.remove(mCurrentItem.id);
                markAsRead(mCurrentItem);

                ReaderHelper.showToast(getActivity(), getText(R.string.item_mark_as_read));
            } else {
                keepUnreadView.setImageResource(R.drawable.ic_check_read);
                mReadItemIds.remove(mCurrentItem.id);
                mKeepUnreadItemIds.add(mCurrentItem.id);
                keepUnread(mCurrentItem);

                ReaderHelper.showToast(getActivity(), getText(R.string.item_keep_unread));
            }
        }
    }

    private void toggleStar() {
        if (mCurrentItem != null) {
            if (mCurrentItem.starred) {
                starView.setImageResource(R.drawable.ic_star_unchecked);
                mCurrentItem.starred = false;
            } else {
                starView.setImageResource(R.drawable.ic_star_checked);
                mCurrentItem.starred = true;
            }

            new StarItemTask().execute(mCurrentItem.starred);
        }
    }

    private void unsavePage() throws IOException, ReaderException {
        Context c = getActivity();
        long id = mCurrentItem.id;

        Item item = Item.getItemById(c, id, false);
        if (item != null && item.cached) {
            String path = "gReader/cache/" + item.uid;
            File dir = new File(Environment.getExternalStorageDirectory(), path);

            if (dir.exists()) IOUtilities.deleteDirectory(dir);

            ReaderManager rm = ReaderManager.newInstance(c);
            rm.editAsCached(item.id, 0, false);
            mCurrentItem.cached = false;
        }
    }

    // /////////////////////////////////////////////////
    // WEB VIEW OPERATIONs
    private void toggleInverse() {
        if (getActivity() != null) {
            WebView webView = getCurrentWebView();
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                if (nightMode) {
                    webView.loadUrl(HtmlUtils.getInverseJs(false));
                    Prefs.setItemViewInverse(getActivity(), false);
                    nightMode = false;
                } else {
                    webView.loadUrl(HtmlUtils.getInverseJs(true));
                    Prefs.setItemViewInverse(getActivity(), true);
                    nightMode = true;
                }
            }
        }
    }

    private void inversePage(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(HtmlUtils.getInverseJs(true));
    }

    private void goBack() {
        WebView webView = getCurrentWebView();
        if (webView != null) webView.goBack();
    }

    private ItemWebView setupWebView(int position) {
        mItemsCursor.moveToPosition(position);
        Item item = new Item(mItemsCursor);
        // a neighbouring page leaves the cursor on the current item
        if (mCurrentItemPosition != -1) mItemsCursor.moveToPosition(mCurrentItemPosition);

        final ItemWebView webView = new ItemWebView(getActivity(), disableSwipingNav ? null : mViewPager);
        webView.setTag(item.id);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (ReaderHelper.isDarkTheme || nightMode) webView.setBackgroundColor(0xff000000);

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(loadImages);
        settings.setBlockNetworkImage(!loadImages);

        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if (ReaderHelper.getBuildVersion() > Build.VERSION_CODES.ECLAIR_MR1) settings.setPluginState(ReaderHelper.getPluginState(pluginState));
        else
            settings.setPluginsEnabled(false);
        settings.setJavaScriptEnabled(true);

        // before API 17 a page could reach any public method of the bridge by reflection
        if (ReaderHelper.getBuildVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "backdoor");
        webView.setWebViewClient(new BodyWebViewClient());
        webView.setOnCreateContextMenuListener(new WebViewContextListener());

        boolean loadLink = false;
        Subscription sub = getCachedSub(item.subId);
        if (sub != null) {
            webView.getSettings().setJavaScriptEnabled(sub.javascript);

            loadLink = sub.displayContent == 1;
            webView.mImageFit = sub.imageFit;
        }

        boolean hasCached = false;
        if (item.cached) {
            webView.mHasCache = true;

            if (autoloadCache) hasCached = loadArticleCache(webView, item);
        }

        if (!hasCached) {
            if (item.content == null || item.content.length() == 0 || loadLink) loadArticleLink(webView, item.link);
            else
                loadArticleSummary(webView, item);
        } else {
            webView.mViewMode = 2;
            webView.mCacheFormat = item.cachedFormat;
        }

        return webView;
    }

    public void translate(String lang) {
        ItemWebView webView = (ItemWebView) getCurrentWebView();
        webView.loadUrl("http://translate.google.com/translate?sl=auto&tl=" + lang + "&u=" + URLEncoder.encode(webView.isWebLoaded() ? webView.getUrl() : mCurrentItem.link));
    }

    // /////////////////////////////////////////////////
    // OPTIONS MENU
    public void onOptionsMenuClick(View button) {
        PopupMenu popup = new PopupMenu(getActivity(), button);
        onCreateOptionsMenu(popup.getMenu());
        onPrepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.item_multipane, menu);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_download);
        menuItem.setTitle(mCurrentItem != null && mCurrentItem.cached ? R.string.menu_unsave_page : R.string.menu_save_page);

        menuItem = menu.findItem(R.id.menu_load_image);
        menuItem.setTitle(loadImages ? R.string.menu_image_hide : R.string.menu_image_show);

        menuItem = menu.findItem(R.id.menu_image_fit);
        menuItem.setTitle(imageFit ? R.string.menu_image_normal_width : R.string.menu_image_screen_fit);

        menuItem = menu.findItem(R.id.menu_inversion);
        menuItem.setTitle(nightMode ? R.string.menu_day_mode : R.string.menu_night_mode);

        menuItem = menu.findItem(R.id.menu_go_back);
        WebView webView = getCurrentWebView();
        menuItem.setEnabled(webView != null && webView.canGoBack());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context c = getActivity();
        switch (item.getItemId()) {
            case R.id.menu_download:
                if (mCurrentItem != null) {
                    if (mCurrentItem.cached) {
                        try {
                            unsavePage();
                        } catch (Exception e) {
                            ReaderHelper.showToast(c, e.getLocalizedMessage());
                        }
                    } else {
                        ReaderHelper.savePage(getActivity(), String.valueOf(mCurrentItem.id));
                        mCurrentItem.cached = true;
                    }
                }
                return true;
            case R.id.menu_tag:
                if (mCurrentItem != null) {
                    Intent intent = new Intent(getActivity(), EditTagActivity.class);
                    intent.putExtra("itemId", mCurrentItem.id);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_inversion:
                toggleInverse();
                return true;
            case R.id.menu_go_back:
                goBack();
                return true;
            case R.id.menu_load_image:
                if (loadImages) {
                    Prefs.setItemLoadImages(c, 0);
                    loadImages = false;
                    item.setTitle(getText(R.string.menu_image_hide));
                } else {
                    Prefs.setItemLoadImages(c, 1);
                    loadImages = true;
                    item.setTitle(getText(R.string.menu_image_show));
                }

                WebView currentView = getCurrentWebView();
                if (currentView != null) {
                    currentView.getSettings().setLoadsImagesAutomatically(loadImages);
                    currentView.getSettings().setBlockNetworkImage(!loadImages);
                }
                return true;
            case R.id.menu_image_fit:
                ItemWebView webView = (ItemWebView) getCurrentWebView();
                if (webView != null) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    if (imageFit) {
                        webView.loadUrl(HtmlUtils.getImageFitJs(false, false));
                        item.setTitle(getText(R.string.menu_image_screen_fit));
                        Prefs.setItemImageFit(c, false);
                    } else {
                        webView.loadUrl(HtmlUtils.getImageFitJs(true, !webView.isFeedLoaded()));
                        item.setTitle(getText(R.string.menu_image_normal_width));
                        Prefs.setItemImageFit(c, true);
                    }
                    imageFit = !imageFit;
                    webView.mImageFit = imageFit;
                }
                return true;
        }
        return false;
    }

    //
    // Handler Start
    private class BodyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://market.android.com/details?id=") || url.startsWith("market:")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            else
                if (url.startsWith("readability:")) loadReadability(view);
                else
                    view.loadUrl(url);

            view.setBackgroundColor(0xffffffff);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.startsWith("feed:")) loadArticleSummary(view, mCurrentItem);

            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                WebView currWebView = getCurrentWebView();
                ItemWebView webView = (ItemWebView) view;
                webView.mReadabilityLoaded = false;

                if (!url.startsWith("file:")) {
                    webView.mViewMode = 1;
                    if (currWebView != null && currWebView.getTag().equals(webView.getTag())) bindViewButton(1, webView.mHasCache, false);
                }

                if (!webView.mReadabilityIntercepted && (webView.isWebLoaded() && autoReadability || webView.isCacheLoaded() && webView.mCacheFormat >= 3)) {
                    loadReadability(webView);
                    if (currWebView != null && currWebView.getTag().equals(webView.getTag())) bindViewButton(webView.mViewMode, webView.mHasCache, true);
                } else {
                    webView.mReadabilityIntercepted = false;
                }

                if (!webView.isFeedLoaded() && nightMode) inversePage(webView);

                if (webView.mImageFit) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(HtmlUtils.getImageFitJs(true, !webView.isFeedLoaded()));
                }

                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class WebViewContextListener implements View.OnCreateContextMenuListener {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final WebView webView = getCurrentWebView();
            if (webView != null) {
                final WebView.HitTestResult result = webView.getHitTestResult();
                MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        String link = result.getExtra();
                        switch (item.getItemId()) {
                            case 31:
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                } catch (Exception e) {
                                    ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                                }
                                return true;
                            case 34:
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            case 33:
                                webView.loadUrl(link);
                                return true;
                            case 35:
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(link);
                                } catch (Error e) {
                                    ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                                }
                                return true;
                            case 36:
                                ReaderHelper.sendTo(getActivity(), link);
                                return true;
                            case 37:
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.loadUrl(HtmlUtils.getImageTitleJs(link));
                                return true;
                            case 38:
                                ReaderHelper.downloadMedia(getActivity(), link, ReaderAPI.getDownloadMediaFileName(link, null), "image/png");
                                return true;
                        }
                        return false;
                    }
                };

                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    menu.add(0, 31, 0, getText(R.string.item_view_image)).setOnMenuItemClickListener(handler);
                    menu.add(0, 38, 0, getText(R.string.item_save_image)).setOnMenuItemClickListener(handler);
                    menu.add(0, 35, 0, getText(R.string.item_copy_image_url)).setOnMenuItemClickListener(handler);
                    menu.add(0, 37, 0, getText(R.string.item_view_caption)).setOnMenuItemClickListener(handler);
                    menu.setHeaderTitle(result.getExtra());
                } else
                    if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        menu.add(0, 33, 0, getText(R.string.txt_open)).setOnMenuItemClickListener(handler);
                        menu.add(0, 34, 0, getText(R.string.menu_open_in_browser)).setOnMenuItemClickListener(handler);
                        menu.add(0, 35, 0, getText(R.string.item_copy_link_url)).setOnMenuItemClickListener(handler);
                        menu.add(0, 36, 0, getText(R.string.item_share_link)).setOnMenuItemClickListener(handler);
                        menu.setHeaderTitle(result.getExtra());
                    }
            }
        }
    }

    public class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void showCaption(String src, String title) {
            new AlertDialog.Builder(getActivity()).setTitle(src).setMessage(title).setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
        }
    }

    //
    // Adapter Start
    private class ViewPagerScreenChangedListener implements WebViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {}

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        public void onPageSelected(int position) {
            mCurrentItemPosition = position;

            mItemsCursor.moveToPosition(position);
            bindSubTitleView(position + 1);
            setCurrentItem(mItemsCursor.getId(), true);

            ItemWebView webView = (ItemWebView) getCurrentWebView();
            bindItemView(webView);
            markAsRead(mCurrentItem);
        }
    }

    private class ItemsAdapter extends PagerAdapter {
        private HashMap<Integer, WebView> mItems = new HashMap<Integer, WebView>();

        public WebView getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mItemsCursor == null ? 0 : mItemsCursor.getCount();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ItemWebView webView = setupWebView(position);
            ((WebViewPager) collection).addView(webView, 0);
            mItems.put(position, webView);
            return webView;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((WebViewPager) collection).removeView((WebView) view);
            mItems.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (WebView) object;
        }

        @Override
        public void startUpdate(View container) {}

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    //
    // Initialize task
    private class InitTask extends AsyncTask<Bundle, Void, Long> {

        @Override
        protected Long doInBackground(Bundle... params) {
            if (getActivity() == null) return null;
            long firstItemId = 0;

            Context c = getActivity();
            Bundle bundle = params[0];
            if (bundle != null) {
                if (bundle.containsKey("unreadOnly")) ReaderHelper.itemFilter.unread = true;

                long tmpSubId = bundle.getLong("subId", 0);
                if (tmpSubId > 0) {
                    ReaderHelper.itemFilter.sub = Subscription.getSubById(c, tmpSubId, false);
                } else {
                    String uid = bundle.getString("tagUid");
                    if (uid != null) {
                        ReaderHelper.itemFilter.tag = Tag.getTagByUid(c, uid, false);
                        ReaderHelper.itemFilter.sub = null;
                    }
                }

                long[] ids = bundle.getLongArray("readIds");
                if (ids != null) {
                    mReadItemIds = new HashSet<Long>(ids.length * 2);
                    for (long id : ids)
                        mReadItemIds.add(id);
                }
                ids = bundle.getLongArray("keepUnreadIds");
                if (ids != null) {
                    mKeepUnreadItemIds = new HashSet<Long>(ids.length * 2);
                    for (long id : ids)
                        mKeepUnreadItemIds.add(id);
                }
            }

            if (bundle != null && bundle.containsKey("readingTime")) ReaderHelper.itemFilter.readingTime = bundle.getLong("readingTime");

            // create new cursor
            if (mItemsCursor != null) {
                mItemsCursor.close();
                mItemsCursor = null;
            }
            mItemsCursor = new Item.FilterCursor(ReaderManager.getItemCursor(c, ReaderHelper.itemFilter));

            int nItems = mItemsCursor == null ? 0 : mItemsCursor.getCount();
            if (nItems == 0) {
                if (mItemsCursor != null) mItemsCursor.close();
                return null;
            }

            int position = bundle != null ? bundle.getInt("cursorPosition", 0) : 0;

            mCurrentItemPosition = position;
            mItemsCursor.moveToPosition(mCurrentItemPosition);
            if (firstItemId == 0) firstItemId = mItemsCursor.getId();

            setCurrentItem(firstItemId, false);

            return firstItemId;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result == null || getActivity() == null || mItemsCursor == null) return;

            int position = mItemsCursor.getPosition();

            // view
            ReaderHelper.initSubTitleView(getActivity(), ReaderHelper.itemFilter, (TextView) getActivity().findViewById(R.id.sub_title), (ImageView) getActivity().findViewById(R.id.sub_icon));
            mViewPager.setInitPosition(position);
            mAdapter = new ItemsAdapter();
            mViewPager.setAdapter(mAdapter);
        }
    }

    private class OnReadyListener implements TranslateDialog.ReadyListener {
        public void ready(String items) {
            translate(items);
            Prefs.setTranslationLanguage(getActivity(), items);
        }
    }

    //
    // Saving states
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mReadItemIds != null) {
            final long[] ids = new long[mReadItemIds.size()];

            int i = 0;
            for (final long id : mReadItemIds)
                ids[i++] = id;

            outState.putLongArray("readIds", ids);
        }

        if (mKeepUnreadItemIds != null) {
            final long[] ids = new long[mKeepUnreadItemIds.size()];

            int i = 0;
            for (final long id : mKeepUnreadItemIds)
                ids[i++] = id;

            outState.putLongArray("keepUnreadIds", ids);
        }

        if (mCurrentItem != null) outState.putLong("itemId", mCurrentItem.id);

        if (mItemsCursor != null) outState.putInt("cursorPosition", mItemsCursor.getPosition());

        Bundle bundle = ReaderHelper.itemFilter.saveItemFilterState(outState);
        bundle = ReaderHelper.itemFilter.saveReadingTime(bundle);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCurrentItemPosition != -1 && mItemsCursor != null) mItemsCursor.moveToPosition(mCurrentItemPosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mItemsCursor != null) mCurrentItemPosition = mItemsCursor.getPosition();
    }

    @Override
    public void onDestroy() {
        destroyItems();
        if (getActivity() instanceof HomeMultiPaneActivity) ((HomeMultiPaneActivity) getActivity()).showSubList();
        super.onDestroy();
    }

    private void destroyItems() {
        long[] readIds = null;

        final Set<Long> ids = mReadItemIds;

        if (ids != null && ids.size() != 0) {
            // the current item is kept back only when the pane shows it again after a restart
            boolean withoutCur = !getActivity().isFinishing() && !isRemoving() && mCurrentItem != null;

            if (withoutCur) ids.remove(mCurrentItem.id);

            readIds = new long[ids.size()];

            int i = 0;
            for (final long id : ids)
                readIds[i++] = id;
            ids.clear();

            if (withoutCur) ids.add(mCurrentItem.id);
        }

        try {
            // mark all as read
            ReaderManager rm = ReaderManager.newInstance(getActivity());
            rm.syncAsRead(readIds);
        } catch (Exception e) {
            ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
        }

        if (mItemsCursor != null) {
            mItemsCursor.close();
            mItemsCursor = null;
        }
    }

    private class StarItemTask extends AsyncTask<Boolean, Void, Void> {
        // the item shown when the star was tapped, not the one shown when the task runs
        private final Item item = mCurrentItem;

        @Override
        protected Void doInBackground(Boolean... params) {
            if (getActivity() != null) {
                boolean checked = params[0].booleanValue();

                ReaderManager rm = ReaderManager.newInstance(getActivity());
                rm.editItemStar(item, checked);
            }

            return null;
        }
    }

}
