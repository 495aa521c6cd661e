package com.lorvivio.android.widget.gd;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickActionWidget. mId is the drawable's resource id, which tells the entries
 * apart.
 */
public class QuickAction {

	public final int mId;
	public final Drawable mDrawable;
	public final CharSequence mTitle;

	public QuickAction(Context context, int drawableResId, int titleResId) {
		mId = drawableResId;
		mDrawable = context.getResources().getDrawable(drawableResId);
		mTitle = context.getText(titleResId);
	}
}
