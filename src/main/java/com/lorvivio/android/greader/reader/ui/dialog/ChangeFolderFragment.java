/*
 * Shows a dialog where the user picks which folders one subscription belongs to, saves that
 * choice, or creates a new folder. start adds the fragment with the subscription id in its
 * arguments. onCreateDialog loads the subscription and builds the dialog, and onActivityCreated
 * then starts RefreshTask. RefreshTask reads every tag and the subscription's linked tags off the
 * UI thread and fills the list with one checkbox row per tag. Checkbox clicks write into the
 * shared mTagList items, and SaveFoldersTask turns those into remove and add requests.
 * CreateLabelTask makes a folder and reloads the list through the same refresh path.
 */
package com.lorvivio.android.greader.reader.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.SubListFragment;
import com.lorvivio.android.reader.ui.AbstractDialogFragment;
import com.lorvivio.android.util.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The instance is retained across activity recreation (see onCreateDialog), so the fields below
 * outlive a recreated activity and are shared by the UI thread and the background tasks.
 */
public class ChangeFolderFragment extends AbstractDialogFragment {
    /**
     * Read from the "subId" argument and left at 0 when there are no arguments; a value of 0 or
     * less skips the subscription lookup.
     */
    long mSubId;
    Subscription mSub;


    /**
     * Bound by ButterKnife in setupLayout and null until then.
     */
    @InjectView(android.R.id.list)
    ListView                 mListView;
    /**
     * Shared by SaveFoldersTask and CreateLabelTask; it holds the dialog of whichever task showed
     * one last.
     */
    ProgressDialog           mBusy;
    /**
     * Uids of the tags linked to mSub, refilled by each RefreshTask.
     */
    Set<String>              mLinkedTags   = new HashSet<>();
    /**
     * Backing list of the shown TagsAdapter; each item's selected flag is the checkbox state that
     * SaveFoldersTask sends.
     */
    ArrayList<ListItem>      mTagList      = new ArrayList<>();
    /**
     * Net pending changes kept by updateChanges and cleared on each refresh; a tag is never in
     * both sets at once.
     */
    Set<String>              mAddTags      = new HashSet<>();
    Set<String>              mRemoveTags   = new HashSet<>();


    /**
     * Any exception while building or committing the dialog is dropped, and then no dialog
     * appears; commitAllowingStateLoss lets the add go through even after the activity saved its
     * state.
     */
    public static void start(FragmentManager fm, long subId) {
        try {
            ChangeFolderFragment dialog = new ChangeFolderFragment();
            Bundle args = new Bundle();
            args.putLong("subId", subId);
            dialog.setArguments(args);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(dialog, "fragment_change_folder");
            transaction.commitAllowingStateLoss();

        } catch (Exception e) {
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context c = getActivity().getApplicationContext();

        Bundle args = getArguments();
        if (args != null) {
            mSubId = args.getLong("subId", 0L);
        }

        // Example: subId 42 looks up subscription 42, while a missing bundle or subId 0 leaves
        // mSub null and takes the branch below.
        if (mSubId > 0)
            mSub = Subscription.getSubById(c, mSubId, false);

        // Returning the superclass dialog after dismiss keeps the @NonNull return of
        // onCreateDialog.
        if (mSub == null) {
            ReaderHelper.showToast(getActivity(), getText(R.string.sub_not_found));
            dismiss();
            // nothing to build the folder list from
            return super.onCreateDialog(savedInstanceState);
        }


        // Keeps this fragment instance and its lists when the activity is recreated.
        setRetainInstance(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive and neutral buttons get null listeners here; the negative button's empty
        // listener only lets the dialog close.
        builder.setTitle(mSub.title)

            .setPositiveButton(R.string.txt_save, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setNeutralButton(R.string.tag_new_label, null);

        View view = getActivity().getLayoutInflater().inflate(R.layout.change_folder, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // buttons get their listeners here so that clicking them does not close the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        saveFolders();
                    }
                });
                button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        newLabel();
                    }
                });
            }
        });
        // mListView is bound here, before RefreshTask.onPostExecute sets its adapter.
        setupLayout(view);
        return dialog;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a found subscription gets a list, because RefreshTask reads mSub.id.
        if (mSub != null)
            refresh();
    }


    /**
     * Writes nothing to outState and skips the superclass version; across recreation the retained
     * instance keeps the fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }


    private void setupLayout(View root) {
        ButterKnife.inject(ChangeFolderFragment.this, root);
        mListView.setItemsCanFocus(true);
    }


    /**
     * Keeps the list it is given (mTagList) instead of copying it, so the checkbox listeners
     * change the same items that SaveFoldersTask reads.
     */
    public class TagsAdapter extends ArrayAdapter<ListItem> {
        private ArrayList<ListItem> tags;


        public TagsAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
            super(context, textViewResourceId, items);
            this.tags = items;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;

            // Returns null when the fragment is detached; otherwise it inflates a fresh row on
            // every call and never reuses convertView.
            if (getActivity() == null) return v;

            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.change_folder_row, null);

            final int pos = position;
            int count = tags.size();
            // An empty list or a position past the end gives a row with no data and no listener.
            ListItem item = (count == 0 || pos > (count - 1)) ? null : tags.get(pos);
            if (item != null) {
                Tag tag = (Tag) item.item;

                TextView textView = (TextView) v.findViewById(R.id.title);
                textView.setText(tag.label);

                ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                // folder tag type
                if (tag.type == Tag.TYPE_FOLDER) {
                    imageView.setImageResource(R.drawable.ic_tag_folder);
                }
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.tag_checkbox);
                // The state is set before the listener is attached, so filling the row does not
                // call updateChanges.
                if (item.selected) {
                    checkBox.setChecked(true);
                }
                else {
                    checkBox.setChecked(false);
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checks the bounds again because a refresh may have refilled the list
                        // after this row was built.
                        if (pos <= tags.size() - 1) {
                            // Storing selected keeps the state when the row is inflated again on
                            // scroll.
                            tags.get(pos).selected = isChecked;
                            updateChanges(tags.get(pos).url, isChecked);
                        }
                    }
                });
            }
            return v;
        }
    }


    private class RefreshTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading. doInBackground then refills mLinkedTags off
            // the UI thread. The shown list stays with its adapter; onPostExecute fills a new one.
            mTagList = new ArrayList<>();
            mLinkedTags.clear();
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            if (getActivity() == null) return null;

            Context c = getActivity().getApplicationContext();
            // Uids of the tags this subscription is linked to, used below to check each row.
            List<String> linkedTags = ReaderManager.getTagsBySubId(c, mSub.id);
            for (String uid : linkedTags) {
                mLinkedTags.add(uid);
            }

            ArrayList<ListItem> tags = new ArrayList<>();
            List<Tag> tagList = Tag.getTagList(c, true, false, false);
            for (Tag tag : tagList) {
                ListItem item = new ListItem(tag.label, tag.uid);
                item.item = tag;
                // Example: linked uids {a, c} and tags a, b, c give rows checked, unchecked,
                // checked.
                item.selected = mLinkedTags.contains(tag.uid);
                tags.add(item);
            }

            return tags;
        }


        @Override
        protected void onPostExecute(ArrayList<ListItem> result) {
            // A null result, from an activity gone in doInBackground, never reaches addAll here;
            // the activity that comes back refreshes again.
            if (getActivity() == null || result == null) return;

            // Refills mTagList in place so it stays the list that the adapters and SaveFoldersTask
            // use.
            mTagList.clear();
            mTagList.addAll(result);
            TagsAdapter adapter = new TagsAdapter(getActivity(), R.layout.change_folder_row,
                                                   mTagList);
            mListView.setAdapter(adapter);

            // The pending changes are cleared because the rows now match the stored links.
            mAddTags.clear();
            mRemoveTags.clear();
        }
    }


    private class SaveFoldersTask extends AsyncTask<Void, Void, Void> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            // The progress dialog can be cancelled, but cancelling only hides it and the task
            // keeps running.
            if (getActivity() != null) mBusy = ProgressDialog.show(getActivity(), null,
                    getText(R.string.msg_saving), true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getActivity() == null) return null;

            Context c = getActivity().getApplicationContext();
            List<String> addList = new ArrayList<>();
            List<String> removeList = new ArrayList<>();

            @SuppressWarnings("unchecked")
            ArrayList<ListItem> list = (ArrayList<ListItem>) mTagList.clone();
            // Every row goes to exactly one list, so the save sends the whole checked state, not
            // only the pending changes. Example: a and c checked with b unchecked give addList [a,
            // c] and removeList [b].
            for (ListItem item : list) {
                if (item.selected)
                    addList.add(item.url);
                else
                    removeList.add(item.url);
            }

            ReaderManager rman = ReaderManager.newInstance(c);
            // Removals are sent before additions. Each call fails on its own, and a failure is
            // shown when the save ends, with the dialog still open.
            if (removeList.size() > 0) {
                try {
                    rman.removeFolders(mSub, removeList.toArray(new String[removeList.size()]));
                } catch (Exception e) {
                    // If both calls fail, the error from addFolders replaces this one.
                    error = e;
                }

            }
            if (addList.size() > 0) {
                try {
                    rman.addFolders(mSub, addList.toArray(new String[addList.size()]));
                } catch (Exception e) {
                    error = e;
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();

            if (getActivity() != null) {
                Context c = getActivity().getApplicationContext();
                // Refreshes even after a failure, since one of the two calls may have succeeded.
                ReaderHelper.refreshUI(c, true);
                SubListFragment.refresh(c);
            }
            if (error != null) {
                ReaderHelper.showToast(getActivity(), error.getLocalizedMessage());
                return;
            }

            // Allowing state loss lets a save that ends after the activity saved its state still
            // close the dialog.
            dismissAllowingStateLoss();
        }
    }


    private void saveFolders() {
        new SaveFoldersTask().execute();
    }


    /**
     * Keeps the net changes since the last refresh. Example: unchecking a linked tag puts it in
     * mRemoveTags, and checking it again takes it out of there instead of adding it to mAddTags,
     * so both sets end up empty.
     */
    private void updateChanges(String tag, boolean checked) {
        if (checked) {
            if (mRemoveTags.contains(tag))
                mRemoveTags.remove(tag);
            else
                mAddTags.add(tag);
        }
        else {
            if (mAddTags.contains(tag))
                mAddTags.remove(tag);
            else
                mRemoveTags.add(tag);
        }
    }


    private void refresh() {
        new RefreshTask().execute();
    }


    /**
     * Creates a folder named by the first argument, syncs the reader lists, then reloads the
     * checkbox list.
     */
    private class CreateLabelTask extends AsyncTask<String, Void, Void> {
        private String label;


        @Override
        protected void onPreExecute() {
            if (getActivity() != null) mBusy = ProgressDialog.show(getActivity(), null,
                    getText(R.string.msg_saving), true, true);
        }

        @Override
        protected Void doInBackground(String... args) {
            if (getActivity() == null) return null;

            Context c = getActivity().getApplicationContext();

            ReaderManager rman = ReaderManager.newInstance(c);
            try {
                label = args[0];
                rman.newFolder(mSub, label);
                // The sync runs only when newFolder returned without an exception.
                rman.syncReaderLists(System.currentTimeMillis());
            } catch (IOException | ReaderException e) {
                ReaderHelper.showToast(c, e.getLocalizedMessage());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
            // Runs even after a failure. It rebuilds the rows from the stored links, so unsaved
            // checkbox changes are replaced.
            refresh();
        }
    }


    public void newLabel() {
        // Expects R.layout.dialog_input to contain an EditText with id android.R.id.input.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.folder_create)
            .setPositiveButton(R.string.txt_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText edit = (EditText) ((AlertDialog) dialog).findViewById(android.R.id.input);
                    String label = edit.getText().toString();

                    // Empty or whitespace-only input closes the dialog without creating a folder;
                    // any other label is passed untrimmed.
                    if (label.trim().length() == 0) return;

                    new CreateLabelTask().execute(label);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            })
            .setView(R.layout.dialog_input).show();
    }
}
