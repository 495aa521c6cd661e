package com.lorvivio.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pages through web views. A swipe turns the page only when the web view under it stands at its
 * left or right edge (mOverScrollLeft, mOverScrollRight, which the web view keeps up to date), so
 * a wide page can still be scrolled sideways. A web view without a pager never sets them, which
 * leaves only the buttons and keys for paging.
 */
public class WebViewPager extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public boolean mOverScrollLeft = false;
	public boolean mOverScrollRight = false;

	private int mInitPosition = 0;
	private ViewPager.OnPageChangeListener mListener;

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The page the next setAdapter opens on.
	 */
	public void setInitPosition(int position) {
		mInitPosition = position;
	}

	@Override
	@Deprecated
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		mListener = listener;
	}

	/**
	 * Opens the adapter on the init position; the listener hears of that page as of any other.
	 */
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (getCurrentItem() != mInitPosition)
			setCurrentItem(mInitPosition, false);
		else if (mListener != null)
			mListener.onPageSelected(mInitPosition);
	}

	public int getCurrentPosition() {
		return getCurrentItem();
	}

	public void moveLeft() {
		setCurrentItem(getCurrentItem() - 1, true);
	}

	public void moveRight() {
		setCurrentItem(getCurrentItem() + 1, true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return (mOverScrollLeft || mOverScrollRight) && super.onInterceptTouchEvent(event);
	}
}
