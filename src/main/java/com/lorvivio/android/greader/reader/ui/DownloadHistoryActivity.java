/*
 * Shows the download history fragment as the screen's whole content.
 */
package com.lorvivio.android.greader.reader.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the download history.
 */
public class DownloadHistoryActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the one already added.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownloadHistoryFragment()).commit();
	}
}
