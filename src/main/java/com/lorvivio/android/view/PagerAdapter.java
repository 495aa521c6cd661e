package com.lorvivio.android.view;

/**
 * The pages of a WebViewPager: the support library's adapter, whose View-based callbacks the item
 * readers implement.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
