package com.lorvivio.android.greader.reader;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;

import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The protocol rules the sync rests on, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleReaderClientTest {

	@Rule
	public final Service service = new Service(false);



	@Test
	public void loginRefusesAWrongPasswordAndKeepsAnAcceptedAccount() throws Exception {
		GoogleReaderClient client = new GoogleReaderClient(context());
		// A refused login leaves no login state or login id behind.
		assertFalse(client.login(EMAIL, "wrong", true));
		assertFalse(client.isLogined());
		assertNull(client.getLoginId());
		assertTrue(client.login(EMAIL, "secret", true));
		assertTrue(client.isLogined());
		// an expired session signs in again with the kept account
		Prefs.setAuthToken(context(), "expired");
		final List<Subscription> subs = new ArrayList<Subscription>();
		client.handleSubList(new ReaderClient.SubListHandler() {
			public void subscriptions(List<Subscription> list) {
				subs.addAll(list);
			}
		}, 0);
		// Three is the seed account's subscription count. Getting all three shows the call
		// succeeded after the token was replaced.
		assertEquals(3, subs.size());
	}

	@Test
	public void itemsComeInPagesByContinuation() throws Exception {
		GoogleReaderClient client = new GoogleReaderClient(context());
		client.login(EMAIL, "secret", true);
		final List<Integer> pages = new ArrayList<Integer>();
		final List<Long> times = new ArrayList<Long>();
		// Page size 2 over the reading list: seven items arrive as pages of 2, 2, 2 and 1, each
		// requested with the continuation from the previous page.
		client.handleItemList(new ReaderManager.StreamHandler(GoogleReaderClient.READING_LIST, 2, true, false) {
			public void items(List<Item> items) {
				pages.add(items.size());
				for (Item item : items)
					times.add(item.updatedTime);
			}
		}, 0);
		assertEquals("[2, 2, 2, 1]", pages.toString());
		// Updated times never rise across the whole sequence, page boundaries included, so each
		// page continues where the last one stopped, newest first.
		for (int i = 1; i < times.size(); i++)
			assertTrue(times.get(i - 1) >= times.get(i));
	}

	@Test(expected = ReaderException.class)
	public void aServerErrorReachesTheCallerAsReaderException() throws Exception {
		GoogleReaderClient client = new GoogleReaderClient(context());
		client.login(EMAIL, "secret", true);
		client.handleItemList(new ReaderManager.StreamHandler("feed/http://unknown.example.com/rss", 2, true, false) {
			public void items(List<Item> items) {
			}
		}, 0);
	}

	@Test
	public void markAllAsReadUpToATimeAndUnreadCountsFollowEdits() throws Exception {
		ReaderManager rman = signInAndSync();
		// Six unread items after the first sync, three of them in Tech.
		assertEquals(6, Prefs.getUnreadCount(context()));
		Subscription tech = Subscription.getSubBy(context(), "uid", TECH, false);
		assertEquals(3, tech.unreadCount);

		// older than one day: of Tech's unread items only t3 (25 hours old)
		rman.syncMarkAllAsRead(tech, System.currentTimeMillis() - 86400000L, false);
		rman.updateUnreads();
		assertEquals(2, Subscription.getSubBy(context(), "uid", TECH, false).unreadCount);
		assertEquals(5, Prefs.getUnreadCount(context()));
		assertEquals(2, service.account().read.size());

		long n1 = itemId("Rain in the north");
		// Marking one item read lowers the local count at once, from 5 to 4. The recount that
		// follows must agree.
		rman.markAsRead(new long[] { n1 }, null, false, true);
		assertEquals(4, Prefs.getUnreadCount(context()));
		rman.updateUnreads();
		assertEquals(4, Prefs.getUnreadCount(context()));
		rman.markAsRead(null, new long[] { n1 }, true, true);
		rman.updateUnreads();
		assertEquals(5, Prefs.getUnreadCount(context()));
		assertEquals(1, service.account().keptUnread.size());
	}
}
