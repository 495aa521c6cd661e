/*
 * Lets the user choose what a home-screen widget shows: the app itself, all items, a tag or
 * folder, or a single subscription. onCreate reads the widget id, widget type and current uid from
 * the launch intent and builds fixed header rows. Each resume and each choice reloads the tag list
 * in a background task into an expandable adapter whose folder groups open into subscription
 * children. Each row carries its uid as its view tag, so header, group and child clicks all end in
 * updateWidget. That method saves the uid and title, redraws the widget and reloads the list, and
 * currUid decides which row shows the selected mark.
 */
package com.lorvivio.android.greader.reader.widget;

import android.app.ExpandableListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.provider.Tag2Sub;
import com.lorvivio.android.greader.ui.widget.WidgetProvider;

public class WidgetManageActivity extends ExpandableListActivity implements AdapterView.OnItemClickListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * The widget being configured; it stays invalid when the intent carries no id.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Read from the intent's app_widget_type. 0 means none was given, and 1 adds an app row whose
	 * choice is stored as a null uid.
	 */
	public int mAppWidgetType = 0;

	private TagsAdapter mAdapter;
	private ImageView allSelectionView;
	private ImageView appSelectionView;
	/**
	 * Uid of the current choice: null for the app row, "all" for all items, otherwise a tag or
	 * feed uid. It is compared against every bound row.
	 */
	private String currUid = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must first set as canceled (in case user backed out)
		setResult(RESULT_CANCELED);

		// Get details from the launch intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			mAppWidgetType = extras.getInt("app_widget_type", 0);
			currUid = extras.getString("app_widget_tag");
		}

		// Spit out some errors we might meet
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		if (mAppWidgetType == 0) {
			finish();
		}
		// Only type 1 widgets offer the app row, so for other types a missing uid falls back to
		// "all".
		if (mAppWidgetType !=1 && currUid == null) {
			currUid = "all";
		}

		setContentView(R.layout.widget_manage);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		ExpandableListView listView = getExpandableListView();
		// No default expander arrow is shown; folders draw their own button in bindGroupView.
		listView.setGroupIndicator(null);
		initHeaderList();

		mAdapter = new TagsAdapter(this, null);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnGroupClickListener(this);

	}

	private void initHeaderList() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;

		// The app row exists only for type 1 widgets, and its null tag makes a click store a null
		// uid.
		if (mAppWidgetType == 1) {
			row = inflater.inflate(R.layout.widget_manage_list_row, null);
			TextView labelView = (TextView) row.findViewById(R.id.label);
			labelView.setText(R.string.app_name);
			ImageView iconView = (ImageView) row.findViewById(R.id.icon);
			iconView.setImageResource(R.drawable.icon);
			appSelectionView = (ImageView) row.findViewById(R.id.selected);
			appSelectionView.setVisibility(View.GONE);
			if (currUid == null)
				appSelectionView.setVisibility(View.VISIBLE);
			row.setTag(null);
			getExpandableListView().addHeaderView(row);
		}

		row = inflater.inflate(R.layout.widget_manage_list_row, null);
		TextView labelView = (TextView) row.findViewById(R.id.label);
		labelView.setText(R.string.label_all);
		ImageView iconView = (ImageView) row.findViewById(R.id.icon);
		iconView.setImageResource(R.drawable.ic_feed_stack);
		allSelectionView = (ImageView) row.findViewById(R.id.selected);
		// The all-row mark starts hidden; RefreshTask shows it after loading when currUid is
		// "all".
		if (allSelectionView != null)
			allSelectionView.setVisibility(View.GONE);
		row.setTag("all");
		getExpandableListView().addHeaderView(row);
	}

	private void refresh() {
		new RefreshTask().execute();
	}

	public void onItemClick(AdapterView<?> parent, final View v, int header, long id) {
	
		// A null tag selects the app and a String tag such as "all" is used as the uid. Any other
		// tag is ignored.
		Object t = v.getTag();
		if (t == null)
			updateWidget(null);
		else if (t instanceof String)
			updateWidget(String.valueOf(t));
	}

	public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, long id) {
		String tag = null;
		Object t = v.getTag();
		if (t != null && t instanceof String)
			tag = String.valueOf(t);
		updateWidget(tag);
		// Returning true consumes the click, so tapping a group selects it instead of expanding
		// it. Folders expand only through their own button.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
		String tag = null;
		Object t = v.getTag();
		if (t != null && t instanceof String)
			tag = String.valueOf(t);
		updateWidget(tag);
		return true;
	}
	
	public void updateWidget(String uid) {
		// The title stays the app name when uid is empty or when a tag or feed lookup finds
		// nothing.
		String title = (String) getText(R.string.app_name);
		// Example: "feed/x" with no matching subscription keeps the app-name title and leaves
		// currUid unchanged, yet "feed/x" is still saved below. A non-empty uid with no known
		// prefix behaves the same way.
		if (uid != null && uid.length() > 0) {
			if (uid.startsWith("user/")) {
				Tag t = Tag.getTagBy(this, "uid", uid, false);
				if (t != null) {
					title = t.toLabel(this).toString();
					currUid = t.uid;
				}
			} else if (uid.startsWith("feed/")) {
				Subscription s = Subscription.getSubBy(this, "uid", uid, false);
				if (s != null) {
					title = s.title;
					currUid = s.uid;
				}
			} else if (uid.equals("all")) {
				title = (String) getText(R.string.label_all);
				currUid = "all";
			}
		} else {
			// A null or empty uid means the app row.
			currUid = null;
		}

		WidgetPreferences prefs = new WidgetPreferences(this);
		// The uid is stored as given, including null or empty, not the value placed in currUid.
		prefs.setTag(mAppWidgetId, uid);
		prefs.setTitle(mAppWidgetId, title);
		WidgetProvider.updateWidget(this, mAppWidgetId, false);

		// Reload so the selected marks follow the new choice.
		refresh();
	}

	private class TagsAdapter extends ResourceCursorTreeAdapter {

		private TagsAdapter(Context context, Cursor cursor) {
			super(context, cursor, R.layout.widget_manage_list_row, R.layout.widget_manage_list_row);
		}

		@Override
		public Cursor getChildrenCursor(Cursor groupCursor) {
			// The group row is read through Tag2Sub.FilterCursor, the same view that bindGroupView
			// uses.
			Tag2Sub.FilterCursor tag = new Tag2Sub.FilterCursor(groupCursor);
			Cursor c = null;
			// only folders have child subscriptions
			if (tag.type == Tag.TYPE_FOLDER) {
				String tagUid = tag.uid;
				c = ReaderManager.getSubCursorByTagUid(WidgetManageActivity.this, tagUid, false, true);
			}
			// Non-folder groups return null, which the adapter treats as having no children.
			return c;
		}

		@Override
		public void bindGroupView(View v, Context context, Cursor cursor, boolean isExpanded) {
			Tag2Sub.FilterCursor tag = new Tag2Sub.FilterCursor(cursor);

			ImageView buttonView = (ImageView) v.findViewById(R.id.tag_button);
			ImageView iconView = (ImageView) v.findViewById(R.id.icon);
			// types below 100 are tags, the rest are subscriptions
			if (tag.type < 100) {
				TextView labelView = (TextView) v.findViewById(R.id.label);
				labelView.setText(tag.toLabel(context));

				labelView.setTextColor(tag.hidden ? Color.GRAY : Color.DKGRAY);
				
				buttonView.setVisibility(View.GONE);
				// Each listed tag type gets its own icon. Type 11 also shows a button that expands
				// or collapses the folder, since group clicks themselves are consumed.
				switch (tag.type) {
					case 1:
						iconView.setImageResource(R.drawable.ic_star);
						break;
					case 7:
						iconView.setImageResource(R.drawable.ic_recommended);
						break;
					case 10:
						iconView.setImageResource(R.drawable.ic_tag);
						break;
					case 11:
						iconView.setImageResource(isExpanded ? R.drawable.ic_folder_open : R.drawable.ic_folder_close);
						buttonView.setVisibility(View.VISIBLE);
						buttonView.setImageResource(isExpanded ? R.drawable.btn_down : R.drawable.btn_next);
						// The group cursor's position equals the group position, which the click
						// handler uses to expand or collapse.
						buttonView.setTag(cursor.getPosition());
						buttonView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								int pos = (Integer) v.getTag();
								if (getExpandableListView().isGroupExpanded(pos)) {
									getExpandableListView().collapseGroup(pos);
								} else {
									getExpandableListView().expandGroup(pos);
								}
							}
						});
						break;
				}
			} else {
				ImageView thumbnailImageView = (ImageView) v.findViewById(R.id.icon);
				Bitmap bitmap = tag.icon;

				if (bitmap == null) {
					thumbnailImageView.setImageResource(R.drawable.ic_feed);
				} else {
					thumbnailImageView.setImageBitmap(bitmap);
				}

				TextView labelView;
				labelView = (TextView) v.findViewById(R.id.label);
				labelView.setText(tag.label);
				labelView.setTextColor(tag.hidden ? Color.GRAY : Color.DKGRAY);
				buttonView.setVisibility(View.GONE);
			}
			// onGroupClick reads this uid tag to learn which row was chosen.
			v.setTag(tag.uid);
			ImageView selectionView = (ImageView) v.findViewById(R.id.selected);
			// The mark is reset first because row views are reused, so only the row whose uid
			// equals currUid shows it.
			selectionView.setVisibility(View.GONE);
			if (currUid != null && currUid.equals(tag.uid)) {
				selectionView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void bindChildView(View v, Context context, Cursor cursor, boolean isLastChild) {
			Subscription sub = new Subscription(cursor);

			ImageView thumbnailImageView = (ImageView) v.findViewById(R.id.icon);
			Bitmap bitmap = sub.getIcon();

			if (bitmap == null) {
				thumbnailImageView.setImageResource(R.drawable.ic_feed);
			} else {
				thumbnailImageView.setImageBitmap(bitmap);
			}

			TextView labelView = (TextView) v.findViewById(R.id.label);
			labelView.setText(sub.title);
			labelView.setTextColor(sub.hidden ? Color.GRAY : Color.DKGRAY);

			// A left padding of 30 indents children under their folder.
			v.setPadding(30, 5, 10, 5);
			v.setTag(sub.uid);
			ImageView selectionView = (ImageView) v.findViewById(R.id.selected);
			selectionView.setVisibility(View.GONE);
			if (currUid != null && currUid.equals(sub.uid)) {
				selectionView.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// closes the adapter's last cursor
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private class RefreshTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... args) {
			// The tag list query runs off the main thread, and the cursor is handed to the adapter
			// in onPostExecute.
			return ReaderManager.getTagListCursor(WidgetManageActivity.this, false, true);
		}

		@Override
		protected void onPostExecute(Cursor csr) {
			// changeCursor closes the previous cursor and rebinds the groups, which refreshes
			// their marks.
			mAdapter.changeCursor(csr);
			
			// The adapter does not bind header rows, so their marks are set here. Null marks the
			// app row and "all" marks the all row. Any other uid clears both, since its mark
			// appears on the matching group or child. The null checks cover the app row, which
			// exists only for type 1.
			if (currUid == null) {
				if (appSelectionView != null)
					appSelectionView.setVisibility(View.VISIBLE);
				if (allSelectionView != null)
					allSelectionView.setVisibility(View.GONE);
			} else if (currUid.equals("all")) {
				if (appSelectionView != null)
					appSelectionView.setVisibility(View.GONE);
				if (allSelectionView != null)
					allSelectionView.setVisibility(View.VISIBLE);
			} else {
				if (appSelectionView != null)
					appSelectionView.setVisibility(View.GONE);
				if (allSelectionView != null)
					allSelectionView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		// The list is reloaded on every resume, including the first one after onCreate.
		refresh();
		super.onResume();
	}
}
