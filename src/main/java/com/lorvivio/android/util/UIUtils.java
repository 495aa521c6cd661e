package com.lorvivio.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class UIUtils {

	/**
	 * A large or extra large screen on Honeycomb or later.
	 */
	public static boolean isHoneycombTablet(Context c) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
