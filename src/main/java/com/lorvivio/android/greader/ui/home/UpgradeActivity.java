/*
 * Shows the upgrade screen: a tabbed pager of six bundled HTML pages, each rendered in its own
 * web-view fragment, with buy and close buttons below. onCreate fills the pages list, and the
 * pager adapter reads that shared list for its count, tab titles and fragments. Each fragment gets
 * its page URL under the "file" argument, reads it in onCreate, builds its web view in
 * onCreateView and loads the page in onActivityCreated. The selected tab is saved by page id under
 * "tab" and mapped back to a position through findPosition when the activity is recreated.
 */
package com.lorvivio.android.greader.ui.home;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvivio.android.greader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.ui.view.ItemWebView;
import com.lorvivio.android.reader.ui.BaseDialogActivity;
import com.lorvivio.android.reader.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsTracker;

public class UpgradeActivity extends BaseDialogActivity implements OnClickListener {
	
	/**
	 * Being a static nested class with the implicit no-argument constructor is what lets
	 * Fragment.instantiate in getItem build it by class name; its only input is the "file"
	 * argument.
	 */
	public static class UpgradeItemFragment extends Fragment {
		private ItemWebView webView;
		private String url;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Loading waits until here because url is set in onCreate and webView in onCreateView,
			// and both run earlier. resumeTimers applies to every web view in the process.
			webView.resumeTimers();
			webView.loadUrl(url);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				// "file" is the key getItem writes; without arguments url stays null.
				url = bundle.getString("file");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.welcome_fragment, container, false);

			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
			webView = (ItemWebView) v.findViewById(R.id.body);
			webView.progressEnabled = true;
			webView.progressBar = progressBar;
			webView.setWebViewClient(new UpgradeWebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			return v;
		}

		final class UpgradeWebViewClient extends WebViewClient {
			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Reloads the fragment's own start URL rather than failingUrl, so any failed
				// navigation returns to the bundled page.
				view.loadUrl(url);
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				// store links are handed to the market app, everything else stays in the web view
				if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market:")) {
					ReaderHelper.openInBrowser(getActivity(), url);
				} else {
					view.loadUrl(url);
				}
				// Returning true tells the WebView that the host handled the navigation; both
				// branches act themselves, so nothing is loaded twice.
				return true;
			}
		}
	}

	/**
	 * One tab: id is used to save and restore the selection, title labels the tab, and url is the
	 * asset the fragment loads.
	 */
	final class UpgradePage {
		String id;
		String title;
		String url;

		public UpgradePage(String id, String title, String url) {
			this.id = id;
			this.title = title;
			this.url = url;
		}
	}

	final class UpgradePagerAdapter extends FragmentPagerAdapter {

		public UpgradePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Linear scan of pages by id that returns its index, or -1 when no page matches; for
		 * example "podcast" gives 2.
		 */
		public final int findPosition(String id) {
			int i = 0;
			for (UpgradePage page : pages) {
				if (page.id.equals(id)) {
					return i;
				}
				i++;
			}
			return -1;
		}

		@Override
		public final int getCount() {
			return pages.size();
		}

		@Override
		public final Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position,
			// which ranges from 0 to getCount() - 1.
			UpgradePage page = pages.get(position);

			Bundle bundle = new Bundle();
			bundle.putString("file", page.url);
			return Fragment.instantiate(getApplicationContext(), UpgradeItemFragment.class.getName(), bundle);
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			return pages.get(position).title;
		}
	}

	ViewPager		pager;
	/**
	 * Read by the adapter on every call, so it must be filled before the adapter is attached.
	 */
	List<UpgradePage>	pages;
	UpgradePagerAdapter	pagerAdapter;
	SlidingTabLayout	tabLayout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close:
				finish();
				break;
			case R.id.buy:
				ReaderHelper.openInBrowser(this, "https://play.google.com/store/apps/details?id=com.lorvivio.android.greader.readerpro");
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.menu_upgrade);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to three pages on each side of the current one alive; for example, on page 0,
		// pages 1 to 3 keep their loaded web views.
		pager.setOffscreenPageLimit(3);

		// Order here fixes the tab positions that findPosition and onSaveInstanceState depend on.
		pages = new ArrayList<UpgradePage>();
		pages.add(new UpgradePage("support", "Support Development", "file:///android_asset/html/upgrade_support.html"));
		pages.add(new UpgradePage("widgets", "Widgets", "file:///android_asset/html/upgrade_widgets.html"));
		pages.add(new UpgradePage("podcast", "Podcast", "file:///android_asset/html/upgrade_podcast.html"));
		pages.add(new UpgradePage("voice_reading", "Voice Reading", "file:///android_asset/html/upgrade_voice_reading.html"));
		pages.add(new UpgradePage("custom_notification", "Custom Notification", "file:///android_asset/html/upgrade_custom_notification.html"));
		pages.add(new UpgradePage("no_ads", "No Advertising", "file:///android_asset/html/upgrade_noad.html"));

		pagerAdapter = new UpgradePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
		Resources resources = getResources();
		tabLayout.setSelectedIndicatorColors(resources.getColor(R.color.primary_default));
		tabLayout.setViewPager(pager);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public final int getIndicatorColor(int position) {
				return Color.WHITE;
			}
		});

		if (savedInstanceState != null) {
			String id = savedInstanceState.getString("tab");
			// The saved id is turned back into a position; an id that no page has yields -1 from
			// findPosition.
			pager.setCurrentItem(pagerAdapter.findPosition(id));
		}

		this.findViewById(R.id.buy).setOnClickListener(this);
		this.findViewById(R.id.close).setOnClickListener(this);
		
		AnalyticsTracker.trackScreen(this, R.string.ga_screen_upgrade);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (up) item is consumed; any other item returns false.
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Storing the page id rather than the index ties the restored tab to the page itself, not
		// to its position in the list.
		outState.putString("tab", pages.get(pager.getCurrentItem()).id);
	}
}
