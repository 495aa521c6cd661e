/*
 * Lists subscriptions under an "all" header row, showing their unread counts and last-update
 * times. Rows come from a cursor loader that is restarted on resume and whenever an
 * UNREAD_MODIFIED broadcast arrives, but only while the fragment is in front. Clicking the header
 * opens every item, and clicking a row opens items for that subscription. In dual-pane mode one
 * row stays checked, tracked both by list position and by subscription id. The context menu opens,
 * edits, moves, unsubscribes or marks a subscription read; unsubscribing and marking read run as
 * AsyncTasks. A "mark all" pass moves the checked row to the next subscription when the load
 * finishes.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.view.CheckableRelativeLayout;

public class SubListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private TextView mUnreadCount;
	private SubsAdapter mAdapter;
	protected ProgressDialog mBusy;
	View headerRow;
	/**
	 * List position including the header, so 0 is the header row and -1 means nothing is checked.
	 */
	private int mCheckedPosition = -1;
	/**
	 * Subscription id of the checked row, 0 for the header. bindView compares it with each row's
	 * tag to restore the check mark after rebinding.
	 */
	private long mCheckedId = 0;
	/**
	 * Set by onResume and onPause; refresh skips reloading while it is false.
	 */
	public boolean isInFront = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		getActivity().registerReceiver(refreshReceiver, filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sub_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.registerForContextMenu(getListView());
		// The header has to be added before setListAdapter, because on older platform releases
		// addHeaderView fails once an adapter is set.
		initHeaderList();
		mCheckedPosition = -1;
		mAdapter = new SubsAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		
		getListView().setChoiceMode(ReaderHelper.dualPane ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		if (savedInstanceState != null) {
			// Only the position is restored, while mCheckedId starts again at 0.
			mCheckedPosition = savedInstanceState.getInt("checkedPosition", -1);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the checked position
		
		outState.putInt("checkedPosition", mCheckedPosition);
	}
	
	private void initHeaderList() {
		headerRow = LayoutInflater.from(getActivity()).inflate(R.layout.sub_list_row_header, null);
		((TextView) headerRow.findViewById(R.id.title)).setText(R.string.label_all);
		((ImageView) headerRow.findViewById(R.id.icon)).setImageResource(R.drawable.ic_feed_stack);
		
		mUnreadCount = (TextView) headerRow.findViewById(R.id.unread);
		mUnreadCount.setText(String.valueOf(Prefs.getUnreadCount(getActivity())));
		
		getListView().addHeaderView(headerRow);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header sits at position 0 and gets no menu; every real row is at position 1 or
		// higher.
		if (info.position > 0) {
			menu.add(0, 21, 0, getText(R.string.menu_open_in_browser));
			menu.add(0, 22, 0, getText(R.string.txt_edit));
			menu.add(0, 24, 0, getText(R.string.folder_change));
			menu.add(0, 27, 0, getText(R.string.sub_unsubscribe));
			menu.add(0, 25, 0, getText(R.string.sub_mark_read));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean success = true;
		Intent intent;
		switch (item.getItemId()) {
		
		case 21:
			// info.id is the _id of the clicked cursor row, because the header adapter passes ids
			// through from the cursor adapter.
			Subscription sub = Subscription.getSubById(getActivity(), info.id, false);
			ReaderHelper.openInBrowser(getActivity(), sub.htmlUrl);
			break;
		
		case 25:
			markSubRead(info.id);
			break;
		
		case 24:
			Intent changeFolderIntent = new Intent(getActivity(), ChangeFolderActivity.class);
			changeFolderIntent.putExtra("subId", info.id);
			startActivityForResult(changeFolderIntent, 4);
			break;
		
		case 27:
			unsubscribe(info.id);
			break;
		
		case 22:
			// Sync is stopped before the editor opens, presumably so the edit does not run while a
			// sync is in progress.
			ReaderHelper.stopSync(getActivity());
			
			intent = new Intent(getActivity(), SubEditActivity.class);
			intent.putExtra("subId", info.id);
			startActivityForResult(intent, 4);
			break;
		
		default:
			success = super.onContextItemSelected(item);
		}
		
		return success;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		if (ReaderHelper.dualPane) {
			// The header is not part of the cursor adapter and is never rebound, so its check mark
			// is cleared by hand when another row is chosen.
			if (mCheckedPosition == 0) {
				((CheckableRelativeLayout) headerRow).setChecked(false);
			}
			mCheckedPosition = position;
			((CheckableRelativeLayout) view).setChecked(true);
		}
		
		if (position == 0) {
			// header row shows the items of all subscriptions
			mCheckedId = 0;
			ReaderHelper.startItemActivity(getActivity());
		} else {
			// The tag is the subscription id set in bindView.
			Long subId = (Long) view.getTag();
			if (subId != null) {
				mCheckedId = subId;
				getListView().setItemChecked(position, true);
				// Cursor rows exclude the header, so list position 3 maps to adapter row 2.
				Subscription sub = new Subscription((Cursor) mAdapter.getItem(position - 1));
				ReaderHelper.startItemActivityBySub(getActivity(), sub);
			}
		}
	}
	
	public void unsubscribe(final long id) {
		Subscription sub = Subscription.getSubById(getActivity(), id, false);
		String title = sub.title;
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(R.string.msg_confirm_unsubscribe).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						new UnsubscribeTask().execute(id);
					}
				}).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}
	
	private class UnsubscribeTask extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_unsubscribe_feed_running), true, true);
			ReaderHelper.stopSync(getActivity());
		}
		
		@Override
		protected Void doInBackground(Long... params) {
		
			// Returns early if the fragment has been detached by the time the background work
			// starts.
			if (getActivity() == null) return null;
			
			try {
				long subId = params[0];
				Subscription sub = Subscription.getSubById(getActivity(), subId, false);
				
				long time = System.currentTimeMillis();
				ReaderManager rman = ReaderManager.newInstance(getActivity());
				rman.unsubscribeFeed(sub.id, sub.title, sub.uid.replaceFirst("feed/", ""), time);
				
			} catch (Exception e) {
				ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the work finishes, and reloads only if the fragment is
			// still in front.
			refresh();
			
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
		}
	}
	
	public void markSubRead(final long id) {
		new MarkSubReadTask().execute(id);
	}
	
	private class MarkSubReadTask extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected Void doInBackground(Long[] params) {
		
			// Returns early when the fragment is detached, as in UnsubscribeTask.
			if (getActivity() == null) return null;
			
			long subId = params[0];
			Subscription sub = Subscription.getSubBy(getActivity(), "_id", String.valueOf(subId), false);
			if (sub != null) {
				long syncTime = System.currentTimeMillis();
				ReaderManager rman = ReaderManager.newInstance(getActivity());
				rman.syncMarkAllAsRead(sub, syncTime, true);
			}
			return null;
		}
	}
	
	/**
	 * Reloads the open subscription lists (the sources list), as every screen's refresh does.
	 */
	public static void refresh(Context c) {
		ReaderHelper.refreshUI(c, false);
	}
	
	public void refresh() {
		if (isInFront) {
			// The loader is only ever restarted, never initialised, so the first load comes from
			// the refresh call in onResume.
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null when the fragment is detached.
		return (getActivity() == null) ? null : ReaderManager.getSubListLoader(getActivity(), ReaderHelper.subUnreadOnly,
				ReaderHelper.subHiddenFeeds);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getActivity() == null || cursor == null) return;
		
		// Runs before swapCursor, so positions and ids still come from the previous data. If the
		// checked subscription's row is at position 3, position 4 becomes checked and its
		// subscription becomes the item filter.
		if (ReaderHelper.dualPane && ReaderHelper.markAll) {
			// The boxed id matches the Long tag set in bindView; a row scrolled off screen is not
			// found, and then nothing moves.
			View view = getListView().findViewWithTag(mCheckedId);
			if (view != null) {
				int pos = getListView().getPositionForView(view);
				pos++;
				mCheckedId = this.getListView().getItemIdAtPosition(pos);
				// Past the last row, the header adapter reports an id of -1, which fails this test
				// and leaves mCheckedId at -1.
				if (mCheckedId > -1) {
					Subscription sub = new Subscription((Cursor) this.getListView().getItemAtPosition(pos));
					ReaderHelper.itemFilter.sub = sub;
					getActivity().sendBroadcast(new Intent("com.lorvivio.android.greader.reader.action.REFRESH_ITEM_LIST"));
					ReaderHelper.initSubTitleView(getActivity(), ReaderHelper.itemFilter,
							(TextView) getActivity().findViewById(R.id.sub_title), (ImageView) getActivity().findViewById(R.id.sub_icon));
					getListView().setItemChecked(mCheckedPosition = pos, true);
				}
			}
			// The flag is cleared even when no next row was found, so the advance is tried only
			// once per mark-all pass.
			ReaderHelper.markAll = false;
		}
		mAdapter.swapCursor(cursor);
		// The header count is read from preferences, not from the cursor, so it is updated here on
		// every load.
		mUnreadCount.setText(String.valueOf(Prefs.getUnreadCount(getActivity())));
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
	/**
	 * Scroll state is kept in fields, so it survives a pause but not recreation of the fragment.
	 */
	private int scrollIndex = 0;
	private int scrollTop = 0;
	
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		scrollIndex = getListView().getFirstVisiblePosition();
		
		View v = getListView().getChildAt(0);
		// Saves the top offset of the first visible row, so a row that was half scrolled off is
		// restored with the same offset.
		scrollTop = (v == null) ? 0 : v.getTop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		
		// In single-pane mode nothing stays selected, so both markers are reset.
		if (!ReaderHelper.dualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			mCheckedPosition = -1;
			mCheckedId = 0;
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		refresh();
		
		// The loader runs asynchronously, so this restores the scroll against the adapter's
		// current cursor, not the reloaded one.
		getListView().setSelectionFromTop(scrollIndex, scrollTop);
	}
	
	@Override
	public void onDestroy() {
		if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
		mBusy = null;
		getActivity().unregisterReceiver(refreshReceiver);
		
		// The last cursor is closed here, because onLoaderReset only swaps it out of the adapter.
		if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			mAdapter.getCursor().close();
		}
		super.onDestroy();
	}
	
	private class SubsAdapter extends android.support.v4.widget.ResourceCursorAdapter {
		
		private SubsAdapter(Context c, Cursor cursor) {
			// The flag lets the adapter listen for content changes on its cursor.
			super(c, R.layout.sub_list_row, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		@Override
		public void bindView(View view, Context c, Cursor cursor) {
			
			Subscription sub = new Subscription(cursor);
			
			// icon
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			Bitmap icon = sub.getIcon();
			if (icon == null) {
				imageView.setImageResource(R.drawable.ic_feed);
			} else {
				imageView.setImageBitmap(icon);
			}
			
			// excluded
			imageView = (ImageView) view.findViewById(R.id.excluded);
			imageView.setVisibility((sub.syncExcluded) ? View.VISIBLE : View.GONE);
			
			// title
			TextView textView = (TextView) view.findViewById(R.id.title);
			textView.setText(sub.title);
			if (ReaderHelper.isDarkTheme) {
				// Hidden subscriptions are grey in both themes; others are light on the dark theme
				// and dark grey otherwise.
				textView.setTextColor((sub.hidden) ? Color.GRAY : 0xFFeeeeee);
			} else {
				textView.setTextColor((sub.hidden) ? Color.GRAY : Color.DKGRAY);
			}
			
			TextView lastUpdatedView = (TextView) view.findViewById(R.id.last_updated);
			long newestItemTime = sub.newestItemTime;
			lastUpdatedView.setText(getText(R.string.view_last_updated) + " "
					+ (newestItemTime > 0 ? " " + Utils.formatTimeAgo(c, newestItemTime * 1000) : ""));
			
			textView = (TextView) view.findViewById(R.id.unread);
			if (sub.unreadCount > 0) {
				textView.setText(Integer.toString(sub.unreadCount));
				textView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the count's space, so the other row views keep
				// their layout.
				textView.setVisibility(View.INVISIBLE);
			}
			
			// onListItemClick and the mark-all lookup in onLoadFinished both depend on this tag.
			view.setTag(sub.id);
			if (ReaderHelper.dualPane) ((CheckableRelativeLayout) view).setChecked(mCheckedId == sub.id);
			else
			((CheckableRelativeLayout) view).setChecked(false);
		}
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only while the fragment is in front; see refresh.
			refresh();
		}
	};
	
}
