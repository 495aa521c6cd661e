/*
 * Lets the user pick which tags are linked to one stored item, then writes only the changes.
 * onCreate finds the item from the "itemId" extra and starts RefreshTask. That task reads the
 * item's linked tag uids and all tags in the background, then installs a new TagsAdapter over
 * ListItems whose selected flag marks each link. Checkbox toggles write into those same ListItems,
 * and SaveFoldersTask compares them with mLinkedTags to add or remove tags before closing. A label
 * entered in NewFolderDialog is passed to addTag for the item and the list reloads, as it does on
 * any UNREAD_MODIFIED broadcast.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.view.NewFolderDialog;
import com.lorvivio.android.util.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class EditTagActivity extends AbstractListActivity {

	/**
	 * Uids of the tags linked to the item at the last load; processLabel compares the checkboxes
	 * against this set.
	 */
	private HashSet<String> mLinkedTags = new HashSet<String>();
	/**
	 * Rows shown in the list; the adapter is given this same list, so checkbox changes land here
	 * and the save reads them from here.
	 */
	private ArrayList<ListItem> mTagList = new ArrayList<ListItem>();
	private Item mItem;
	protected ProgressDialog mBusy;
	// the last failure of a save, shown when the save ends
	private Exception mSaveError;
	private TagsAdapter tagsAdapter;

	private static final int DIALOG_NEW_FOLDER = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, false);
		setContentView(R.layout.change_folder);

		Context c = getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
		// Registered before the item check because onDestroy also runs after the early finish, and
		// unregistering a receiver that was never registered throws.
		registerReceiver(refreshReceiver, filter);

		// A missing extra gives 0, which skips the lookup and leads to the not-found path.
		long itemId = getIntent().getLongExtra("itemId", 0);

		if (itemId > 0) {
			mItem = Item.getItemById(c, itemId, false);
		}

		if (mItem == null) {
			ReaderHelper.showToast(c, getText(R.string.item_not_found));
			finish();
			return;
		}

		// Seeds the linked set for now; RefreshTask replaces it when its load ends.
		ArrayList<String> tagList = ReaderManager.getTagsByItemUid(c, mItem.uid);

		for (String uid : tagList) {
			mLinkedTags.add(uid);
		}

		((TextView) findViewById(R.id.title)).setText(mItem.title);
		((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_tag);


		// Lets the checkboxes inside rows take focus and clicks.
		getListView().setItemsCanFocus(true);
		initButtons();
		refreshActivity();
	}

	private void initButtons() {
		// done button
		findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				new SaveFoldersTask().execute();
			}
		});

		// add folder button
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				showDialog(DIALOG_NEW_FOLDER);
			}
		});
	}

	private void refreshActivity() {
		new RefreshTask().execute();
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshActivity();
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Only the first row opens the new-folder dialog; clicks on other rows do nothing here.
		if (position == 0) {
			showDialog(DIALOG_NEW_FOLDER);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_NEW_FOLDER:
			dialog = new NewFolderDialog(EditTagActivity.this, getText(R.string.folder_create).toString(), new OnReadyListener());
			break;
		}

		return dialog;
	}

	private class CreateLabelTask extends AsyncTask<String, Void, Void>{

		private String label;

		@Override
		protected Void doInBackground(String... args) {

			label = args[0];
			final ReaderManager rman = ReaderManager.newInstance(getApplicationContext());

			try {
				rman.addTag(mItem, label);
			} catch (IOException e) {
				ReaderHelper.showToast(getApplicationContext(), e.getLocalizedMessage());
			} catch (ReaderException e) {
				ReaderHelper.showToast(getApplicationContext(), e.getLocalizedMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reloads the list so a newly created tag shows up; this also runs when addTag failed,
			// after its error is shown.
			refreshActivity();
		}
	}

	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		private HashSet<String> linked;
		private ArrayList<ListItem> tags;

		@Override
		protected void onPreExecute() {
			// Fresh collections for this load; the shown ones stay as they are until it ends.
			linked = new HashSet<String>();
			tags = new ArrayList<ListItem>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Context c = getApplicationContext();
			ArrayList<String> linkedTags = ReaderManager.getTagsByItemUid(c, mItem.uid);

			for (String uid : linkedTags) {
				linked.add(uid);
			}

			ArrayList<Tag> tagList = ReaderManager.getTags(c);
			for (Tag tag : tagList) {
				ListItem item = new ListItem(tag.label, tag.uid);
				item.item = tag;

				// The selected flag starts as the stored link state, and the checkboxes then edit
				// it.
				if (linked.contains(tag.uid)) {
					item.selected = true;
				}
				else {
					item.selected = false;
				}

				tags.add(item);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The swap happens on the UI thread, and each load gets a new adapter. Checkbox
			// changes that were not yet saved are replaced by the stored links.
			mLinkedTags = linked;
			mTagList = tags;
			tagsAdapter = null;

			if (tagsAdapter == null) {
				tagsAdapter = new TagsAdapter(EditTagActivity.this, R.layout.change_folder_row, mTagList);
				setListAdapter(tagsAdapter);
			}
			else {
				tagsAdapter.clear();
				tagsAdapter.notifyDataSetChanged();
			}
		}
	}

	private class OnReadyListener implements NewFolderDialog.ReadyListener {

		@Override
		public void ready(String label) {

			// A null or whitespace-only label such as "  " counts as a cancel; any other label is
			// passed on untrimmed.
			boolean canceled = (label == null) || (label.trim().length() == 0);
			if (!canceled) {
				new CreateLabelTask().execute(label);
			}
		}
	}

	private class SaveFoldersTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable: backing out hides the dialog while the save keeps
			// running, so onPostExecute checks isShowing before dismissing.
			mBusy = ProgressDialog.show(EditTagActivity.this, null, getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; failures come back only through mSaveError.
			processLabel();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}

			// a failed save keeps the screen open with the choices, to try again
			if (mSaveError != null) {
				ReaderHelper.showToast(EditTagActivity.this, mSaveError.getLocalizedMessage());
				mSaveError = null;
			} else
				finish();
		}
	}

	private void processLabel() {
		// With nothing loaded there is nothing to save, mSaveError stays null, and the screen
		// closes.
		if (mTagList == null || mTagList.size() == 0) {
			return;
		}

		Context c = getApplicationContext();
		ReaderManager rman = ReaderManager.newInstance(c);

		// Example: tag A is linked and checked, so it is left alone. Tag B is linked but
		// unchecked, so it is removed. Tag C is unlinked but checked, so it is added. A failing
		// call stores its exception and the loop goes on, so only the last failure is reported.
		for (ListItem item : mTagList) {
			if (item.selected) {
				if (mLinkedTags.contains(item.url)) {
					// remains linked
				}
				else {
					// will be linked
					try {
						rman.addTag(mItem, item.url);
					} catch (Exception e) {
						mSaveError = e;
					}
				}
			}
			else {
				if (mLinkedTags.contains(item.url)) {
					// will be unlinked
					try {
						rman.removeTag(mItem, item.url);
					} catch (Exception e) {
						mSaveError = e;
					}
				}
				else {
					// remain unlinked
				}
			}
		}
	}

	/**
	 * Row adapter that shows each tag's label, icon and checkbox, and writes checkbox changes back
	 * to the selected flag of the ListItems it was given.
	 */
	public class TagsAdapter extends ArrayAdapter<ListItem> {

		private ArrayList<ListItem> tags;

		public TagsAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
			super(context, textViewResourceId, items);
			this.tags = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final int pos = position;

			// a fresh row each time, so no recycled checkbox listener fires for another position
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.edit_tag_row, null);

			ListItem o = tags.get(position);

			if (o != null) {

				// The cast relies on RefreshTask storing the Tag in each item.
				Tag tag = (Tag) o.item;

				TextView textView = (TextView) v.findViewById(R.id.title);
				textView.setText(tag.label);
				ImageView imageView = (ImageView) v.findViewById(R.id.icon);

				// Only folders get the folder icon; other tags keep the icon from the row layout.
				if (tag.type == Tag.TYPE_FOLDER) {
					imageView.setImageResource(R.drawable.ic_folder_close);
				}


				CheckBox checkBox = (CheckBox) v.findViewById(R.id.tag_checkbox);

				if (o.selected) {
					checkBox.setChecked(true);
				}
				else {
					checkBox.setChecked(false);
				}

				// Attached after setChecked, so setting the starting state does not run it; pos
				// picks which ListItem this row updates.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							tags.get(pos).selected = true;
						}
						else {
							tags.get(pos).selected = false;
						}
					}
				});
			}

			return v;
		}
	}
}
