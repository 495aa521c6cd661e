/*
 * Starts the app. It sends a large Honeycomb screen on to the multi-pane subclass and ends itself;
 * otherwise it shows the home layout, starts the licence check and asks for an account if none is
 * signed in. The login dialog hands the entered address and password to a background task. On
 * success that task starts a sync; on refusal it shows the error and opens the same dialog again.
 * The menu either opens top-level screens or builds an item filter and passes it to ReaderHelper
 * to list a tag's items, the saved pages or the podcasts.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.vending.licensing.LicenseChecker;
import com.lorvivio.android.greader.reader.GoogleReaderClient;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderClient;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.ReaderLicenseCheckerCallback;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.greader.reader.ui.BaseActivity;
import com.lorvivio.android.greader.reader.ui.ChangeLogActivity;
import com.lorvivio.android.greader.reader.ui.ClearCacheActivity;
import com.lorvivio.android.greader.reader.ui.DownloadHistoryActivity;
import com.lorvivio.android.greader.reader.ui.SubscribeActivity;
import com.lorvivio.android.greader.reader.ui.tablet.HomeMultiPaneActivity;
import com.lorvivio.android.util.UIUtils;

import java.util.List;

/**
 * The start: the subscription list. It checks the licence, asks for the account until one is
 * accepted, and opens from its menu the top-level screens and the item lists of a tag, the
 * saved pages and the podcasts. A large screen gets the
 * subscriptions, items and item side by side instead (HomeMultiPaneActivity, layout-large/home).
 */
public class HomeActivity extends BaseActivity {

	/**
	 * The id passed to showDialog and answered by onCreateDialog.
	 */
	private static final int DIALOG_LOGIN = 1;

	private ReaderClient mClient;
	/**
	 * Made on the main thread, so posted runnables run there after the current click has finished.
	 */
	final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every creation, before any redirect, so the shared flag always matches the
		// current device.
		ReaderHelper.dualPane = UIUtils.isHoneycombTablet(this);
		// HomeMultiPaneActivity extends this class and runs this same onCreate. Without the class
		// check it would keep starting itself.
		if (ReaderHelper.dualPane && getClass() == HomeActivity.class) {
			startActivity(new Intent(this, HomeMultiPaneActivity.class));
			finish();
			// Returning before setContentView keeps the finishing activity from checking the
			// licence or asking for a login.
			return;
		}
		setContentView(R.layout.home);
		new LicenseChecker(this).checkAccess(new ReaderLicenseCheckerCallback(this));
		mClient = new GoogleReaderClient(this);
		// Without a signed-in account the blocking login dialog opens at once.
		if (!mClient.isLogined())
			showDialog(DIALOG_LOGIN);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Other ids get no dialog.
		if (id != DIALOG_LOGIN)
			return null;
		// The view is inflated once per created dialog. Because showDialog reuses a dialog it has
		// already created, typed text is still there when the dialog is shown again.
		final View view = getLayoutInflater().inflate(R.layout.login, null);
		// It cannot be cancelled, so it only closes through OK, which either retries or starts a
		// login.
		return new AlertDialog.Builder(this).setTitle(R.string.login_title).setView(view).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the address is trimmed, so blanks in the password count; a password
						// of one blank passes the empty check.
						String email = ((EditText) view.findViewById(R.id.email)).getText().toString().trim();
						String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
						if (email.length() == 0 || password.length() == 0) {
							ReaderHelper.showToast(HomeActivity.this, getText(R.string.msg_login_empty));
							// shown again once this click has closed it
							mHandler.post(new Runnable() {
								public void run() {
									showDialog(DIALOG_LOGIN);
								}
							});
						} else {
							// The login runs off the main thread; the dialog is already closed
							// while it runs.
							new LoginTask().execute(email, password);
						}
					}
				}).create();
	}

	/**
	 * Signs in and keeps the account; then syncs, or asks again when it is refused.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// The task returns null for success, a fixed message when the service answers
				// false, or the exception's own message for any failure.
				return mClient.login(params[0], params[1], true) ? null : getString(R.string.msg_login_fail);
			} catch (Exception e) {
				return e.getLocalizedMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (error == null) {
				// Syncing right after a successful login fills the list without a separate tap.
				ReaderHelper.startSyncSelected(HomeActivity.this, false);
			} else {
				ReaderHelper.showToast(HomeActivity.this, error);
				// A refused login reopens the dialog, which still holds the typed values.
				showDialog(DIALOG_LOGIN);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sync:
			ReaderHelper.startSyncSelected(this, false);
			return true;
		case R.id.menu_subscribe:
			startActivity(new Intent(this, SubscribeActivity.class));
			return true;
		case R.id.menu_download_history:
			startActivity(new Intent(this, DownloadHistoryActivity.class));
			return true;
		case R.id.menu_clear_cache:
			startActivity(new Intent(this, ClearCacheActivity.class));
			return true;
		case R.id.menu_change_log:
			startActivity(new Intent(this, ChangeLogActivity.class));
			return true;
		case R.id.menu_tags:
			// Folders, labels and states are all fetched in the query's order, states first, so an
			// index in labels is the same index in tags.
			final List<Tag> tags = Tag.getTagList(this, true, true, true);
			CharSequence[] labels = new CharSequence[tags.size()];
			for (int i = 0; i < labels.length; i++)
				labels[i] = tags.get(i).toLabel(this);
			new AlertDialog.Builder(this).setTitle(R.string.menu_tag).setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The choice is used as an index into tags, which the click listener captures
					// and which has the same order as the labels.
					startItems(tags.get(which), false, false);
				}
			}).show();
			return true;
		case R.id.menu_saved_pages:
			// Saved pages and podcasts have no tag; only the flag that is set selects what is
			// listed.
			startItems(null, true, false);
			return true;
		case R.id.menu_podcasts:
			startItems(null, false, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each call builds a new filter, so no setting carries over from the previous list.
	 */
	private void startItems(Tag tag, boolean cached, boolean podcast) {
		ReaderHelper.ItemFilter filter = new ReaderHelper.ItemFilter();
		filter.tag = tag;
		filter.cached = cached;
		filter.podcast = podcast;
		ReaderHelper.startItemActivity(this, filter);
	}
}
