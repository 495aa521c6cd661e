/*
 * Tests the phone HomeActivity's startup and menu under Robolectric, reading results from the
 * shadows of toasts, dialogs and started activities and from Prefs. The first test works through
 * the login dialog: an empty password, a wrong one, then one the stub ReaderServer accepts. It
 * then checks that a second start shows no dialog. The second test starts with a stored token and
 * checks where each menu entry leads.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.ui.ChangeLogActivity;
import com.lorvivio.android.greader.reader.ui.ClearCacheActivity;
import com.lorvivio.android.greader.reader.ui.DownloadHistoryActivity;
import com.lorvivio.android.greader.reader.ui.SubListFragment;
import com.lorvivio.android.greader.reader.ui.SubscribeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static void signIn(AlertDialog login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Clearing toasts before the click lets callers wait for a non-null latest toast and know
		// it came from this attempt, not an earlier one.
		ShadowToast.reset();
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void startChecksTheLicenceAndAsksForTheAccountUntilOneIsAccepted() throws Exception {
		ReaderServer server = server();
		// Pro access is turned on before the start, so the assertion just after proves that
		// starting the activity turned it off.
		Prefs.setProVersionAccess(context(), true);
		HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
		assertFalse(Prefs.hasProVersionAccess(context()));

		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		signIn(login, EMAIL, "");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.msg_login_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());

		signIn(login, EMAIL, "wrong");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.msg_login_fail), ShadowToast.getTextOfLatestToast());
		assertNull(Prefs.getAuthToken(context()));

		signIn(login, EMAIL, "secret");
		// The sign-in counts as accepted once the first sync has finished, meaning a nonzero last
		// sync time with ReaderHelper.isSyncing false; after that the subscription list fills to
		// four rows.
		waitFor(() -> Prefs.getLastSyncTime(context()) > 0 && !ReaderHelper.isSyncing);
		SubListFragment subs = (SubListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sub_list);
		waitFor(() -> subs.getListView().getCount() == 4);

		// Resetting the dialog shadow means a null latest dialog can only come from the second
		// start showing none.
		ShadowDialog.reset();
		Robolectric.setupActivity(HomeActivity.class);
		assertNull(ShadowDialog.getLatestDialog());
		server.stop();
	}

	@Test
	public void menuOpensTheTopLevelScreens() {
		Prefs.setAuthToken(context(), "signed-in");
		HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
		int[] items = { R.id.menu_subscribe, R.id.menu_download_history, R.id.menu_clear_cache, R.id.menu_change_log };
		Class<?>[] screens = { SubscribeActivity.class, DownloadHistoryActivity.class, ClearCacheActivity.class, ChangeLogActivity.class };
		// items and screens are parallel arrays. getNextStartedActivity removes the intent it
		// returns, so each pass sees only the activity its own click started.
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
