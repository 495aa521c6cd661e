/*
 * A PopupWindow holding an ordered list of QuickAction entries. Actions are added first; show then
 * builds the content through the subclass's createContentView and places it below the anchor. A
 * click in the content comes back through onActionClicked, which closes the popup before it
 * reports the position to the listener.
 */
package com.lorvivio.android.widget.gd;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of quick actions shown under an anchor view; a tap on one reports its position and
 * closes the popup.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		public void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	private final Context mContext;
	private final List<QuickAction> mActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;
		// Focusable and touchable outside, so a tap outside the popup or the back key closes it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xff2b3a4a));
	}

	/**
	 * The popup's content, with a view per action that calls onActionClicked.
	 */
	protected abstract View createContentView(Context context, List<QuickAction> actions);

	protected void onActionClicked(int position) {
		// The popup is already closed when the listener runs.
		dismiss();
		if (mListener != null)
			mListener.onQuickActionClicked(this, position);
	}

	public void addQuickAction(QuickAction action) {
		mActions.add(action);
	}

	public QuickAction getQuickAction(int position) {
		// Positions count from 0 in the order of addQuickAction. An out-of-range position throws
		// IndexOutOfBoundsException.
		return mActions.get(position);
	}

	public int getSize() {
		return mActions.size();
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		// The content is rebuilt on each show, so actions added after an earlier show appear the
		// next time.
		setContentView(createContentView(mContext, mActions));
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(anchor);
	}
}
