package com.lorvivio.android.greader.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the list and item screens.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Opens what the intent names: on the phone the activity that handles it (an item's session
	 * URI opens the item reader).
	 */
	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}

	/**
	 * The intent's extras, as arguments for the fragment that shows the same content.
	 */
	public Bundle intentToFragmentArguments(Intent intent) {
		Bundle extras = (intent == null) ? null : intent.getExtras();
		return (extras == null) ? new Bundle() : new Bundle(extras);
	}
}
