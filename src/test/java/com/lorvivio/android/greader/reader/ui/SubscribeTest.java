/*
 * Robolectric tests of the subscribe screen, covering search results, recommendations, topic feeds
 * and bundles, each subscribed to through a row's add button. The list is looked up from whichever
 * fragment fills the container at the moment of each access. A subscription is checked on the
 * server account and, where its items sync, by waiting for one of its items in the local provider.
 * setUp deletes any locally saved bundle so that bundles are fetched from the server again.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.util.BundleUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;


/**
 * Subscribing from the search, recommendations, topics and bundles, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	@Rule
	public final Service service = new Service(true);
	private SubscribeActivity activity;

	@Before
	public void setUp() throws Exception {
		BundleUtils.deleteBundleLocal();
		activity = Robolectric.setupActivity(SubscribeActivity.class);
	}


	/**
	 * Looked up on each call rather than cached, so it follows the fragment currently in the
	 * container.
	 */
	private ListView list() {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
				.getListView();
	}

	/**
	 * Builds a fresh row view for the position and reads one TextView from it.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Taps the add button of the row with this name, and waits until it turns grey.
	 */
	private static void add(ListView list, String name, int buttonId) {
		// Rows are matched by their name text. The click goes to a newly built view of the row,
		// and the wait rebuilds the row until the adapter renders the button disabled.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(list, i, R.id.name))) {
				final int row = i;
				list.getAdapter().getView(i, null, list).findViewById(buttonId).performClick();
				waitFor(() -> !list.getAdapter().getView(row, null, list).findViewById(buttonId).isEnabled());
				return;
			}
		}
		fail("no row " + name);
	}

	private void search(String query) {
		((EditText) activity.findViewById(R.id.query)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
	}

	@Test
	public void searchPagesByTenAndSubscribes() {
		search("blog");
		// Eleven rows with one footer means ten results plus the load-more footer.
		waitFor(() -> list().getAdapter() != null && list().getCount() == 11);
		assertEquals(1, list().getFooterViewsCount());
		// Position 10 is the footer, and clicking it loads the next page. Afterwards the footer is
		// gone and 11 result rows remain, so the second page added one result.
		list().getAdapter().getView(10, null, list()).performClick();
		waitFor(() -> list().getFooterViewsCount() == 0);
		assertEquals(11, list().getCount());

		add(list(), "Garden Blog", R.id.add_button);
		// Subscribing creates the feed both on the server account and in the local provider.
		assertTrue(service.account().subs.containsKey("feed/http://garden.blogs.example.com/rss"));
		assertNotNull(Subscription.getSubBy(context(), "uid", "feed/http://garden.blogs.example.com/rss", false));

		whileLoading(list(), () -> search("zzz"));
		waitFor(() -> list().getAdapter() != null && list().getCount() == 0);
	}

	@Test
	public void recommendationsAndTopicFeeds() {
		search("blog");
		waitFor(() -> list().getAdapter() != null && list().getFooterViewsCount() == 1);
		activity.findViewById(R.id.recommended).performClick();
		// Recommendations give 12 rows and no footer, so they are not paged.
		waitFor(() -> list().getAdapter() != null && list().getCount() == 12);
		assertEquals(0, list().getFooterViewsCount());
		add(list(), "Kitchen Notes", R.id.add_button);
		// The new subscription also syncs its items, so an item of that feed shows up locally.
		waitFor(() -> itemId("Bread at home") > 0);

		((EditText) activity.findViewById(R.id.topic_text)).setText("chess club");
		activity.findViewById(R.id.topic_button).performClick();
		waitFor(() -> list().getCount() == 5);
		assertEquals("chess club - Google News", text(list(), 2, R.id.name));
		// the topic feed's id holds a '+', and the service has an item in it
		ReaderServer.Feed topic = new ReaderServer.Feed();
		// The feed id is built from the url text shown in the row, so it matches the id the screen
		// subscribes to.
		topic.id = "feed/" + text(list(), 2, R.id.url);
		ReaderServer.Entry move = new ReaderServer.Entry();
		move.num = 100;
		move.feed = topic;
		move.title = "Opening moves";
		// Entry update times are in seconds.
		move.updated = System.currentTimeMillis() / 1000;
		topic.items.add(move);
		service.server.feeds.put(topic.id, topic);
		// Reset so that the null check below shows no error toast was raised by this subscribe.
		ShadowToast.reset();
		add(list(), "chess club - Google News", R.id.add_button);
		assertEquals("chess club - Google News", service.account().subs.get(topic.id).title);
		waitFor(() -> itemId("Opening moves") > 0);
		assertNull(ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.topic_text)).setText("");
		activity.findViewById(R.id.topic_button).performClick();
		// An empty topic yields no rows.
		waitFor(() -> list().getCount() == 0);
	}

	@Test
	public void bundlesDownloadOnceFilterAndSubscribe() {
		activity.findViewById(R.id.browse_tab).performClick();
		// Opening the browse tab downloads three bundles and keeps them locally; typing ki narrows
		// them to one.
		waitFor(() -> list() != null && list().getAdapter() != null && list().getCount() == 3);
		assertTrue(BundleUtils.hasBundleLocal());
		((EditText) activity.findViewById(R.id.query)).setText("ki");
		waitFor(() -> list().getCount() == 1);

		View kitchen = list().getAdapter().getView(0, null, list());
		list().performItemClick(kitchen, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("kitchen", open.getStringExtra(SubscribeBrowseBundleActivity.EXTRA_BUNDLE_ID));
		// The bundle screen is built from the started intent, so it reads the bundle id the browse
		// list put into it.
		SubscribeBrowseBundleActivity bundle = Robolectric.buildActivity(SubscribeBrowseBundleActivity.class, open).setup().get();
		waitFor(() -> bundle.getListView().getCount() == 2);
		add(bundle.getListView(), "Coffee Blog", R.id.add);
		assertTrue(service.account().subs.containsKey("feed/http://coffee.blogs.example.com/rss"));

		// After the server URL is changed, the update cannot fetch bundles: the list empties and
		// the local copy is deleted.
		Prefs.setServerUrl(context(), "http://127.0.0.1:9");
		activity.findViewById(R.id.update).performClick();
		waitFor(() -> list().getAdapter() != null && list().getCount() == 0);
		assertFalse(BundleUtils.hasBundleLocal());
	}
}
