/*
 * Shows a dialog where the user ticks which tags an item carries, then saves only the net changes.
 * onCreate reads the item id from the arguments, and onActivityCreated loads the item, closing
 * with a toast when it is missing; RefreshTask then builds one checkbox row per tag, ticked when
 * the item is already linked. Each tick goes to updateChanges, which keeps mAddTags and
 * mRemoveTags as the difference from the stored links, and Done runs SaveTagsTask to send that
 * difference. Add opens a name prompt whose CreateLabelTask makes the label and reloads the list,
 * which also empties both pending sets.
 */
package com.lorvivio.android.greader.reader.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import java.util.List;
import java.util.Set;

public class EditTagFragment extends DialogFragment implements View.OnClickListener {

	private ListView mListView;
	private Item mItem;

	/**
	 * Tag uids linked to the item when the list was last loaded; filled on a background thread and
	 * read there to preset each row's tick.
	 */
	private Set<String> mLinkedTags = new HashSet<String>();

	/**
	 * Rows backing the adapter built by the latest RefreshTask.
	 */
	private List<ListItem> mTagList = new ArrayList<ListItem>();

	/**
	 * Pending changes against the stored links; updateChanges moves a tag between these two sets
	 * so that toggling a row twice leaves both unchanged.
	 */
	private Set<String> mAddTags = new HashSet<String>();
	private Set<String> mRemoveTags = new HashSet<String>();

	/**
	 * Read from the arguments in onCreate; zero means no item and leads to the not-found toast.
	 */
	private long mItemId;

	/**
	 * Progress dialog shared by CreateLabelTask and SaveTagsTask; each task dismisses whatever it
	 * holds when it ends.
	 */
	protected ProgressDialog mBusy;

	public EditTagFragment() {
	}

	/**
	 * The item id also goes into the arguments, from which an instance the system recreates
	 * through the empty constructor reads it back.
	 */
	public EditTagFragment(long itemId) {
		super();
		mItemId = itemId;
		Bundle args = new Bundle();
		args.putLong("itemId", itemId);
		setArguments(args);
	}

	/**
	 * Adds the dialog with commitAllowingStateLoss so it can be shown even after the activity
	 * saved its state; any exception is swallowed and nothing appears.
	 */
	public static void show(FragmentManager fm, long itemId) {
		try {
			DialogFragment show = new EditTagFragment(itemId);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(show, "fragment_edit_tag");
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key yields 0, which onActivityCreated treats as no item.
		if (getArguments() != null) mItemId = getArguments().getLong("itemId", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_folder, container);

		mListView = (ListView) v.findViewById(android.R.id.list);

		v.findViewById(R.id.done).setOnClickListener(this);
		v.findViewById(R.id.add).setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context c = getActivity().getApplicationContext();

		// Only positive ids are looked up; otherwise mItem stays null and the dialog closes.
		if (mItemId > 0) {
			mItem = Item.getItemById(c, mItemId, false);
		}
		if (mItem == null) {
			ReaderHelper.showToast(c, getText(R.string.item_not_found));
			dismiss();
			return;
		}

		getDialog().setTitle(mItem.title);

		// Lets the checkboxes inside rows take focus and clicks.
		mListView.setItemsCanFocus(true);
		refresh();
	}

	private void refresh() {
		new RefreshTask().execute();
	}

	/**
	 * Records a tick change as a net difference. Example: tag A starts linked; unticking puts A in
	 * mRemoveTags, and ticking it again takes A back out, so saving sends nothing for A. An
	 * unlinked tag B goes the same way through mAddTags.
	 */
	private void updateChanges(String tag, boolean checked) {
		if (checked) {
			if (mRemoveTags.contains(tag))
				mRemoveTags.remove(tag);
			else
				mAddTags.add(tag);
		} else {
			if (mAddTags.contains(tag))
				mAddTags.remove(tag);
			else
				mRemoveTags.add(tag);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			Dialog folderDia = new NewFolderDialog(getActivity(), getText(R.string.folder_create).toString(), new OnReadyListener());
			folderDia.show();
			break;
		case R.id.done:
			new SaveTagsTask().execute();
			break;
		}
	}

	private class RefreshTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {

		@Override
		protected void onPreExecute() {
			// the shown list stays with its adapter; onPostExecute fills a new one
			mTagList = new ArrayList<ListItem>();
			mLinkedTags.clear();
		}

		@Override
		protected ArrayList<ListItem> doInBackground(Void... arg0) {
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();
			// Stored links are read first so each row built below can be preset from mLinkedTags.
			List<String> tagsLinked = ReaderManager.getTagsByItemUid(c, mItem.uid);
			for (String uid : tagsLinked) {
				mLinkedTags.add(uid);
			}

			ArrayList<ListItem> items = new ArrayList<ListItem>();
			List<Tag> listTags = Tag.getTagList(c, false, true, false);

			for (Tag tag : listTags) {
				ListItem folder = new ListItem(tag.label, tag.uid);
				folder.item = tag;
				// The row is ticked when the tag's uid is among the item's links.
				folder.selected = mLinkedTags.contains(tag.uid);
				items.add(folder);
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result) {
			if (getActivity() == null)
				return;
			mTagList.clear();
			mTagList.addAll(result);
			// A new adapter over the freshly filled list replaces the old one on each refresh.
			TagsAdapter adapter = new TagsAdapter(getActivity(), R.layout.change_folder_row, mTagList);
			mListView.setAdapter(adapter);

			// Rows now show the stored links, so pending changes are discarded; this includes any
			// ticks made before a new label was created.
			mAddTags.clear();
			mRemoveTags.clear();
		}
	}

	public class TagsAdapter extends ArrayAdapter<ListItem> {

		private List<ListItem> tags;

		public TagsAdapter(Context context, int textViewResourceId, List<ListItem> items) {
			super(context, textViewResourceId, items);
			this.tags = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Copied into a final local so the checkbox listener can find its row.
			final int pos = position;

			// rows are not recycled; a fresh row is inflated every time
			View v = null;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.change_folder_row, null);
			}
			ListItem f = null;
			try {
				f = tags.get(position);
			} catch (Exception e) {
			}
			if (f != null) {
				Tag tag = (Tag) f.item;
				TextView textView = (TextView) v.findViewById(R.id.title);
				textView.setText(tag.label);

				ImageView imageView = (ImageView) v.findViewById(R.id.icon);
				// Only folder tags get the folder icon; other tags keep the icon from the freshly
				// inflated layout.
				if (tag.type == Tag.TYPE_FOLDER) {
					imageView.setImageResource(R.drawable.ic_tag_folder);
				}
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.tag_checkbox);
				if (f.selected) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				// The listener is attached after the tick is set, so presetting the tick does not
				// count as a change.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Skips positions beyond the end of this adapter's list.
                        if (pos <= tags.size() - 1) {
                            // The row's own flag is updated too, so a redrawn row shows the user's
                            // choice rather than the stored link.
                            tags.get(pos).selected = isChecked;
                            updateChanges(tags.get(pos).url, isChecked);
                        }
					}
				});

			}

			return v;
		}

	}

	private class CreateLabelTask extends AsyncTask<String, Void, Void> {

		private String label;

		@Override
		protected void onPreExecute() {
			if (getActivity() == null)
				return;
			// Indeterminate and cancelable; stays up until onPostExecute dismisses it.
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(String... args) {
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();

			ReaderManager rman = ReaderManager.newInstance(c);
			try {
				label = args[0];

				// The label is created for this item, then the reader lists are synced so the next
				// refresh sees the new tag.
				rman.newLabel(mItem, label);
				rman.syncReaderLists(System.currentTimeMillis());

			} catch (IOException e) {
				// Failures surface only as a toast; the task still finishes and refreshes.
				ReaderHelper.showToast(c, e.getLocalizedMessage());
			} catch (ReaderException e) {
				ReaderHelper.showToast(c, e.getLocalizedMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBusy != null && mBusy.isShowing())
				mBusy.dismiss();

			// Reloads the list whether or not creation succeeded.
			refresh();
		}
	}

	private class OnReadyListener implements NewFolderDialog.ReadyListener {

		@Override
		public void ready(String title) {
			// Null or whitespace-only names are ignored and no task runs.
			if (title != null && title.trim().length() != 0) {
				new CreateLabelTask().execute(new String[] { title });
			}
		}

	}

	private class SaveTagsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the last failure; if both removing and adding fail, the adding error replaces the
		 * removing one and only that message is shown.
		 */
		private Exception error;

		@Override
		protected void onPreExecute() {
			if (getActivity() == null)
				return;
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();

			ReaderManager rman = ReaderManager.newInstance(c);

			// Removals and additions have separate try blocks, so a failure in one still lets the
			// other run. A failure is shown when the save ends, and the dialog stays open.
			try {
				// An empty set makes no request.
				if (mRemoveTags.size() > 0) {
					rman.removeTags(mItem, mRemoveTags.toArray(new String[mRemoveTags.size()]));
				}
			} catch (Exception e) {
				error = e;
			}

			try {
				if (mAddTags.size() > 0) {
					rman.addTags(mItem, mAddTags.toArray(new String[mAddTags.size()]));
				}
			} catch (Exception e) {
				error = e;
			}

			// refresh GUI
			ReaderHelper.refreshUI(c, true);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (mBusy != null && mBusy.isShowing())
				mBusy.dismiss();
			if (error != null) {
				ReaderHelper.showToast(getActivity(), error.getLocalizedMessage());
				return;
			}

			// Closes only after a save with no failure.
			dismissAllowingStateLoss();
		}
	}

}
