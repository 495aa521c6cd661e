package com.lorvivio.android.greader.reader.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Set-up shared by the dialog-style screens (AbstractActivity, AbstractListActivity).
 */
public class ActivityHelper {

	private final Activity mActivity;

	private ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	/**
	 * These screens draw their own title row with an icon, so the window gets none.
	 */
	public void onCreate(Bundle savedInstanceState) {
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
