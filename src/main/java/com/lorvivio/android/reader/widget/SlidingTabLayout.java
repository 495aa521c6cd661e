/*
 * Builds a horizontal strip of tabs from a ViewPager adapter, inflating one tab per page from the
 * layout set by setCustomTabView. Tab clicks move the pager, and the pager's page changes call
 * select. select marks the tab, scrolls to it and stores its index in the strip. The strip's
 * onDraw then draws the indicator under that tab, in the colorizer's colour or a colour from the
 * colour array. setCustomTabView has to be called before setViewPager.
 */
package com.lorvivio.android.reader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page with the page's title, and a coloured bar under
 * the selected one. A tap on a tab opens its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final Strip mStrip;
	private int mTabLayout;
	private int mTabTextId;
	/**
	 * A single default colour, used until setSelectedIndicatorColors or a colorizer replaces it.
	 */
	private int[] mColors = { 0xff33b5e5 };
	private TabColorizer mColorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport lets the strip stretch to the full width when the tabs are narrower than
		// the view.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		mStrip = new Strip(context);
		addView(mStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabLayout = layoutResId;
		mTabTextId = textViewId;
	}

	public void setSelectedIndicatorColors(int... colors) {
		mColors = colors;
		// Only the strip draws the indicator, so only the strip needs redrawing.
		mStrip.invalidate();
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		mColorizer = colorizer;
		mStrip.invalidate();
	}

	public void setViewPager(final ViewPager pager) {
		// Any earlier tabs are removed, so the tabs always match the new adapter's page count.
		mStrip.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// A final copy of the index is needed for the click listener to capture.
			final int position = i;
			View tab = LayoutInflater.from(getContext()).inflate(mTabLayout, mStrip, false);
			((TextView) tab.findViewById(mTabTextId)).setText(pager.getAdapter().getPageTitle(i));
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			mStrip.addView(tab);
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// The current page is marked at once, without waiting for a page change.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		// The index is stored before invalidating, because onDraw reads it to place the bar.
		mStrip.mSelected = position;
		for (int i = 0; i < mStrip.getChildCount(); i++)
			mStrip.getChildAt(i).setSelected(i == position);
		View tab = mStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft(), 0);
		mStrip.invalidate();
	}

	private class Strip extends LinearLayout {
		int mSelected;
		private final Paint mPaint = new Paint();

		Strip(Context context) {
			super(context);
			// LinearLayout skips onDraw unless this is cleared, and then no indicator would show.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(mSelected);
			// Before any tabs exist, or with an index past the last tab, nothing is drawn.
			if (tab == null)
				return;
			// The colorizer wins over the array; the array repeats by position, so with two
			// colours, tab 3 gets the colour at index 1.
			mPaint.setColor((mColorizer != null) ? mColorizer.getIndicatorColor(mSelected) : mColors[mSelected % mColors.length]);
			// The bar is 3 dp high: 6 pixels at a density of 2.
			float height = 3 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), mPaint);
		}
	}
}
