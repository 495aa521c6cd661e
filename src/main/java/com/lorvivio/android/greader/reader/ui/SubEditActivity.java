/*
 * Edits one subscription's local settings: title, sync exclusion, hidden, image fit, javascript,
 * offline-reading mode and display mode. onCreate loads the subscription named by the "subId"
 * extra and fills the views from it. saveSub writes the edited values through
 * ReaderManager.editSubscription and updates the shared item filter. It then posts a runnable that
 * starts SyncEditSubTask to sync the new title, dismisses the progress dialog and finishes. The
 * offline spinner is offset by one from the stored value, and position 0 stands for -1.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;

public class SubEditActivity extends AbstractActivity {

	/**
	 * Created as a field, so it is bound to the main thread's looper. Runnables posted to it
	 * therefore run on the UI thread.
	 */
	final Handler mHandler = new Handler();

	protected ProgressDialog mBusy;

	private EditText nameText;
	private CheckBox excludeCheck;
	private CheckBox javascriptCheck;
	private CheckBox imageFitCheck;
	private CheckBox hideCheck;
	private Spinner offlineSpinner;
	private Spinner displaySpinner;

	/**
	 * Stays null only when the lookup fails, and onCreate then finishes before any view is bound.
	 */
	private Subscription intentSub;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState, false);
		setContentView(R.layout.sub_edit);
		final Context c = getApplicationContext();

		long subId = getIntent().getLongExtra("subId", 0);
		// An id of 0 or less skips the lookup and leaves intentSub null, which leads to the toast
		// and finish below.
		if (subId > 0) {
			intentSub = Subscription.getSubBy(c, "_id", String.valueOf(subId), false);
		}
		if (intentSub == null) {
			ReaderHelper.showToast(c, getText(R.string.sub_not_found));
			finish();
			// Returning here keeps the code below from reading fields of a null subscription.
			return;
		}

		((TextView) findViewById(R.id.title)).setText(getText(R.string.sub_edit));
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		Bitmap icon = intentSub.getIcon();
		if (icon == null) {
			iconView.setImageResource(R.drawable.ic_feed);
		} else {
			iconView.setImageBitmap(icon);
		}

		nameText = (EditText) findViewById(R.id.name);
		nameText.setText(intentSub.title);

		excludeCheck = (CheckBox) findViewById(R.id.sync_excluded);
		excludeCheck.setChecked(intentSub.syncExcluded);

		hideCheck = (CheckBox) findViewById(R.id.hide);
		hideCheck.setChecked(intentSub.hidden);

		imageFitCheck = (CheckBox) findViewById(R.id.image_fit);
		imageFitCheck.setChecked(intentSub.imageFit);

		javascriptCheck = (CheckBox) findViewById(R.id.javascript);
		javascriptCheck.setChecked(intentSub.javascript);

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button clearButton = (Button) findViewById(R.id.ok_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSub();
				// saveSub only posts its sync-and-dismiss runnable, so this finish runs before
				// that runnable does.
				finish();
			}
		});

		offlineSpinner = (Spinner) findViewById(R.id.offline_spinner);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.sub_offline_reading_labels,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		offlineSpinner.setAdapter(adapter);
		// Maps the stored value to a spinner position: -1 becomes 0, 0 becomes 1, and 2 becomes 3.
		int offlineIndex = (intentSub.offlineContent == -1) ? 0 : intentSub.offlineContent + 1;
		offlineSpinner.setSelection(offlineIndex);

		displaySpinner = (Spinner) findViewById(R.id.display_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.sub_display_content_labels,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		displaySpinner.setAdapter(adapter);
		// The display mode is stored as the spinner position itself, with no offset.
		displaySpinner.setSelection(intentSub.displayContent);
	}

	private void saveSub() {
		if (intentSub != null) {
			Context c = getApplicationContext();
			// The final true makes the dialog cancelable with the back key.
			mBusy = ProgressDialog.show(this, null, getText(R.string.msg_saving), true, true);
			try {
				ReaderManager rman = ReaderManager.newInstance(c);

				// Inverse of the mapping in onCreate: position 0 gives -1 and position 3 gives 2.
				int o = (offlineSpinner.getSelectedItemPosition() == 0) ? -1 : offlineSpinner.getSelectedItemPosition() - 1;
				int d = displaySpinner.getSelectedItemPosition();
				// If this throws, only a toast is shown. The runnable below is still posted, so
				// the sync task starts and the activity finishes either way.
				rman.editSubscription(intentSub, nameText.getText().toString(), excludeCheck.isChecked(), hideCheck.isChecked(),
						imageFitCheck.isChecked(), javascriptCheck.isChecked(), o, d);
				// The shared filter is replaced only when it already targets this subscription.
				// An all-items filter, or one on another subscription, stays as it is.
				if (ReaderHelper.itemFilter.sub != null && ReaderHelper.itemFilter.sub.id == intentSub.id) {
					ReaderHelper.itemFilter.sub = intentSub;
				}

			} catch (Exception e) {
				ReaderHelper.showToast(c, e.getLocalizedMessage());
			}

			// Posting defers the sync start, dialog dismissal and finish until the current click
			// handling has returned.
			mHandler.post(new Runnable() {
				public void run() {
					new SyncEditSubTask().execute();

					if (mBusy != null && mBusy.isShowing()) {
						mBusy.dismiss();
					}
					finish();
				}
			});
		}
	}

	private class SyncEditSubTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Context c = getApplicationContext();
			try {
				ReaderManager rman = ReaderManager.newInstance(c);
				// Reads the name from the EditText at run time on the background thread, after the
				// activity has already been finished.
				rman.syncEditSubscription(intentSub, nameText.getText().toString(), null, false);

			} catch (Exception e) {
				ReaderHelper.showToast(c, e.getLocalizedMessage());
			}
			return null;
		}
	}
}
