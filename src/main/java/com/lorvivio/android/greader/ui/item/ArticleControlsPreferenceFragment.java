/*
 * Shows the article-controls preferences inside an alert dialog and loads them from an XML
 * resource. When the dialog is dismissed, showDialog removes the fragment held under
 * R.id.preference_fragment from the activity's fragment manager and only then calls the caller's
 * listener. When the fragment is created, it loads its preferences and records a screen view.
 */
package com.lorvivio.android.greader.ui.item;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lorvivio.android.greader.R;

import unnamed.AnalyticsTracker;
import unnamed.PreferenceBaseFragment;

public class ArticleControlsPreferenceFragment extends PreferenceBaseFragment {

	public static void showDialog(FragmentActivity activity, final OnDismissListener onDismissListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		// The layout is inflated with no parent; the OK button has no listener, so it only closes
		// the dialog, which still triggers the dismiss handling below.
		b.setView(activity.getLayoutInflater().inflate(R.layout.article_controls_preference, null)).setPositiveButton(android.R.string.ok, null);

		final FragmentManager fragmentManager = activity.getSupportFragmentManager();
		AlertDialog dialog = b.create();
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				// Looks the fragment up in the activity's manager rather than in the dialog, and
				// removes it if present so none stays attached after the dialog closes.
				Fragment fragment = fragmentManager.findFragmentById(R.id.preference_fragment);
				if (fragment != null)
					fragmentManager.beginTransaction().remove(fragment).commit();

				// The caller's listener is optional and runs after the removal.
				if (onDismissListener != null)
					onDismissListener.onDismiss(dialog);
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_article_controls);
		
		AnalyticsTracker.trackScreen(getActivity(), R.string.ga_screen_preference_article_controls);	
	}
}
