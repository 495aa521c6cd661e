/*
 * Builds the content for QuickActionWidget as a vertical stack of text rows, each with the
 * action's icon on its left. A tap on a row passes the row's index to onActionClicked, which
 * closes the popup and tells the listener.
 */
package com.lorvivio.android.widget.gd;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Quick actions as a list: one row of icon and title per action.
 */
public class QuickActionList extends QuickActionWidget {

	public QuickActionList(Context context) {
		super(context);
	}

	@Override
	protected View createContentView(Context context, List<QuickAction> actions) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		// 8 dp in pixels: at density 2.0 this is 16 px, used both around the text and between the
		// icon and the text.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < actions.size(); i++) {
			// The anonymous listener needs a final copy of i. It equals the action's index in the
			// list.
			final int position = i;
			TextView row = new TextView(context);
			row.setText(actions.get(i).mTitle);
			row.setTextColor(0xffffffff);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setCompoundDrawablesWithIntrinsicBounds(actions.get(i).mDrawable, null, null, null);
			row.setCompoundDrawablePadding(padding);
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onActionClicked(position);
				}
			});
			list.addView(row);
		}
		return list;
	}
}
