/*
 * Shows feed search or the bundle browser in one container, switched by two tab views, with search
 * shown first.
 */
package com.lorvivio.android.greader.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorvivio.android.greader.reader.R;

/**
 * Hosts the feed search and the bundle browser, one at a time.
 */
public class SubscribeActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe);
		findViewById(R.id.search_tab).setOnClickListener(this);
		findViewById(R.id.browse_tab).setOnClickListener(this);
		// After recreation the restored fragment is kept, so the browser stays on screen if it was
		// showing.
		if (savedInstanceState == null)
			show(new SubscribeSearchFragment());
	}

	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	public void onClick(View v) {
		// Any view other than the search tab opens the browser, and each click replaces the
		// current fragment with a new one.
		show((v.getId() == R.id.search_tab) ? new SubscribeSearchFragment() : new SubscribeBrowseFragment());
	}
}
