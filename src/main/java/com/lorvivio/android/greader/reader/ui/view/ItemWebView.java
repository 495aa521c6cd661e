/*
 * A WebView for showing an item that, on each touch, records on an attached WebViewPager whether
 * its content is scrolled to the left or right edge. The pager can then tell when a horizontal
 * swipe should change pages instead of scrolling. The pager is attached by the three-argument
 * constructor or by init. Only the constructor taking an AttributeSet installs the chrome client
 * that shows or hides progressBar as a page loads.
 */
package com.lorvivio.android.greader.reader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lorvivio.android.view.WebViewPager;

public class ItemWebView extends WebView {

	/**
	 * isFeedLoaded, isWebLoaded and isCacheLoaded read this field, and any value other than 0, 1
	 * or 2 makes all three return false.
	 */
	public int mViewMode = 0; // 0 = feed, 1 = web, 2 = cache
	public int mCacheFormat = -1;
	public boolean mReadabilityLoaded = false;
	public boolean mReadabilityIntercepted = false;
	public boolean mImageFit = true;
	public boolean mHasCache = false;
	private WebViewPager mViewPager;
	/**
	 * With progressEnabled, progressBar shows while a page loads.
	 */
	public boolean progressEnabled = false;
	public ProgressBar progressBar;

	public ItemWebView(Context context) {
		super(context);
	}

	public ItemWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is visible while progress is 0 to 99 and hidden at 100. Nothing happens
				// unless progressEnabled is set and progressBar has been assigned.
				if (progressEnabled && progressBar != null)
					progressBar.setVisibility(progress < 100 ? VISIBLE : GONE);
			}
		});
	}

	public ItemWebView(Context context, WebViewPager viewPager) {
		super(context);
		mViewPager = viewPager;
		// 0 is View.SCROLLBARS_INSIDE_OVERLAY.
		this.setScrollBarStyle(0);
	}

	public void init(WebViewPager viewPager) {
		mViewPager = viewPager;
		this.setScrollBarStyle(0);
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
	}

	public boolean isCacheLoaded() {
		return (mViewMode == 2);
	}

	public boolean isWebLoaded() {
		return (mViewMode == 1);
	}

	public boolean isFeedLoaded() {
		return (mViewMode == 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mViewPager != null) {

			int viewWidth = this.computeHorizontalScrollExtent();
			int innerWidth = this.computeHorizontalScrollRange();
			int scrollBarLeftPos = this.computeHorizontalScrollOffset();
			int scrollBarRightPos = scrollBarLeftPos + viewWidth;
			// Example with extent 480 and range 1200: offset 0 sets the left flag, and offset 720
			// gives a right edge of 1200 >= 1200, which sets the right flag. Content no wider than
			// the view sets both flags.
			if (scrollBarLeftPos == 0) {
				mViewPager.mOverScrollLeft = true;
			} else {
				mViewPager.mOverScrollLeft = false;
			}
			if (scrollBarRightPos >= innerWidth) {
				mViewPager.mOverScrollRight = true;
			} else {
				mViewPager.mOverScrollRight = false;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		try {
			// WebView's no-argument onPause is looked up and invoked by reflection once the view
			// is detached. Any exception from the lookup or the call is caught and ignored.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this, (Object[]) null);
		} catch (Exception e) {

		}
	}

}
