package com.lorvivio.android.greader.reader;

import static com.lorvivio.android.greader.reader.TestHelper.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReaderServer;

/**
 * The app's start under Robolectric, its host here (README: mvn -Dtest=AppStart test). It
 * starts the service stand-in, points the app at it, opens the launcher activity from the
 * manifest's launcher intent, signs in with the seed account, waits for the sync and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// server() also resets the shared reader state and sets the app's server URL, so it must
		// run before the activity starts.
		ReaderServer server = server();
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through its start-up lifecycle until it is visible, so its
		// dialog is already showing.
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		// The most recent dialog is taken to be the login dialog. Its fields and positive button
		// are looked up by id below.
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.password)).setText("secret");
		((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A sync time above 0 shows that a sync has finished. The isSyncing check also waits out a
		// sync that is still running.
		waitFor(() -> Prefs.getLastSyncTime(context()) > 0 && !ReaderHelper.isSyncing);
		// If the window holds no ListView, this is null and the next wait throws.
		ListView list = find(activity.getWindow().getDecorView());
		// Waits until the adapter holds at least two rows.
		waitFor(() -> list.getAdapter().getCount() > 1);
		System.out.println("=== " + activity.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
		print(activity.getWindow().getDecorView(), list);
		server.stop();
	}

	/**
	 * Depth-first: the first ListView met in child order wins, the view itself included.
	 */
	private static ListView find(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		// For a view that is not a ViewGroup the loop stops at once, so leaves return null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = find(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	/**
	 * At a ListView this prints the adapter rows of list rather than the ListView's attached
	 * children, so rows off screen are printed too.
	 */
	private static void print(View view, ListView list) {
		if (view instanceof ListView) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder("  | ");
				// A null convertView makes the adapter build a fresh row for each position.
				text(list.getAdapter().getView(i, null, list), row);
				System.out.println(row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), list);
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			// Only VISIBLE text views print; invisible and gone ones are skipped.
			System.out.println("  " + ((TextView) view).getText());
		}
	}

	/**
	 * Appends the visible text of a row's text views in tree order, each followed by two spaces.
	 */
	private static void text(View view, StringBuilder row) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text(((ViewGroup) view).getChildAt(i), row);
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			row.append(((TextView) view).getText()).append("  ");
		}
	}
}
