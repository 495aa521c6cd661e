/*
 * Edits one stored tag. The tag's uid arrives as an intent extra, and the form shows the tag's
 * label, sync-excluded flag and hidden flag. OK saves the changes locally, then starts a
 * background sync of the edit and closes. For system labels the name and exclude fields are
 * disabled and the delete button is hidden, so only the hidden flag can change. Delete asks for
 * confirmation through a managed dialog, then disables the tag and closes.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Tag;

import java.io.IOException;

public class TagEditActivity extends AbstractActivity {

    /**
     * The tag being edited. It is null only when the lookup fails, and onCreate then finishes the
     * activity.
     */
    private Tag intentTag;

    private static final int DIALOG_DELETE = 1;

    private EditText nameText;
    private CheckBox excludeCheck;
    private CheckBox hideCheck;

    protected ProgressDialog mBusy;
    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState, false);

        setContentView(R.layout.tag_edit);

        Context c = getApplicationContext();

        // A missing extra and an unknown uid both lead to the not-found toast and finish.
        String tagUId = getIntent().getStringExtra("tagUid");
        if (tagUId != null) {
            intentTag = Tag.getTagBy(c, "uid", tagUId, false);
        }

        if (intentTag == null) { // tag not found
            ReaderHelper.showToast(c, getText(R.string.tag_not_found));
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(getText(R.string.tag_edit));
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_tag);

        nameText = (EditText) findViewById(R.id.name);
        nameText.setText(intentTag.label);

        excludeCheck = (CheckBox) findViewById(R.id.sync_excluded);
        excludeCheck.setChecked(intentTag.syncExcluded);

        hideCheck = (CheckBox) findViewById(R.id.hide);
        hideCheck.setChecked(intentTag.hidden);

        Button deleteButton = (Button) findViewById(R.id.delete_button);
        // System labels keep their name and sync setting and cannot be deleted from here.
        if (ReaderHelper.isSystemLabel(intentTag)) {
            nameText.setEnabled(false);
            excludeCheck.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_DELETE);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            // OK saves and closes. saveTag also posts its own finish, which runs after the sync
            // has started.
            public void onClick(View v) {
                saveTag();
                finish();
            }
        });
    }

    /**
     * Saves the form locally and updates the shared item filter if it points at this tag. It then
     * queues the remote sync, the dialog dismissal and the close on the main thread.
     */
    private void saveTag() {
        if (intentTag == null) {
            return;
        }

        mBusy = ProgressDialog.show(this, null, getText(R.string.msg_saving), true, true);
        Context c = getApplicationContext();

        try {
            ReaderManager rman = ReaderManager.newInstance(c);

            // Writes the label, exclude flag and hide flag to the local store. A failure shows a
            // toast, but the sync and the close still run.
            rman.editTag(intentTag, nameText.getText().toString(), excludeCheck.isChecked(), hideCheck.isChecked()); // local

            // When the shared filter filters by the edited tag's id, it is pointed at this Tag
            // object, so the filter sees the updated fields.
            if (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.id == intentTag.id) {
                ReaderHelper.itemFilter.tag = intentTag;
            }

        } catch (Exception e) {
            ReaderHelper.showToast(c, e.getLocalizedMessage());
        }

        // start the remote sync after the local save, then close
        mHandler.post(new Runnable() {

            public void run() {
                new SyncEditTagTask().execute();

                if (mBusy != null && mBusy.isShowing()) {
                    mBusy.dismiss();
                }

                finish();
            }
        });
    }

    /**
     * Pushes the edited tag and its name to the server off the UI thread; errors become a toast.
     */
    private class SyncEditTagTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            Context c = getApplicationContext();

            try {
                ReaderManager rman = ReaderManager.newInstance(c);
                // Reads the name from the field again instead of from the saved tag.
                rman.syncEditTag(intentTag, nameText.getText().toString()); // network

            } catch (Exception e) {
                ReaderHelper.showToast(c, e.getLocalizedMessage());
            }

            return null;
        }
    }

    /**
     * Builds the delete confirmation for DIALOG_DELETE; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_DELETE:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.tag_delete).setMessage(
                        R.string.msg_confirm_delete).setPositiveButton(getText(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ReaderManager rman = ReaderManager.newInstance(getApplicationContext());

                                try {
                                    // Disables the tag. IO and reader errors are only printed, and
                                    // the activity still finishes.
                                    rman.disableTag(intentTag);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (ReaderException e) {
                                    e.printStackTrace();
                                }

                                finish();
                            }
                        }).setNegativeButton(getText(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel. Do nothing. */
                            }
                        }).create();
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;
    }
}
