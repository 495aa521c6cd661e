/*
 * Robolectric tests of the subscription list on the home screen, driven through its rows and its
 * context-menu handler. setUp waits until four rows have loaded. The tests then read the intents
 * that taps and menu actions start, and check mark-read and unsubscribe in both the local provider
 * and the server account.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.ui.phone.HomeActivity;
import com.lorvivio.android.greader.reader.ui.phone.ItemListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class SubListFragmentTest {

	@Rule
	public final Service service = new Service(true);
	private HomeActivity activity;
	private SubListFragment fragment;
	private Subscription tech;

	@Before
	public void setUp() throws Exception {
		tech = Subscription.getSubBy(context(), "uid", TECH, false);
		activity = Robolectric.setupActivity(HomeActivity.class);
		fragment = (SubListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sub_list);
		// Four rows are expected once the synced subscriptions have loaded, and every test starts
		// from that count.
		waitFor(() -> fragment.getListView().getCount() == 4);
	}


	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rowsShowTheSyncedSubscriptionsAndATapOpensTheirItems() {
		ListView list = fragment.getListView();
		// Row 0 shows an unread count of 6 and opens the item list without a subId; row 1 is the
		// Tech subscription.
		assertEquals("6", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.unread)).getText());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Tech Daily", ((TextView) row.findViewById(R.id.title)).getText());
		assertNotNull(tech.getIcon());

		// A tap on a subscription row passes its id as the subId extra.
		list.performItemClick(row, 1, tech.id);
		Intent intent = next();
		assertEquals(ItemListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(tech.id, intent.getLongExtra("subId", 0));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(next().hasExtra("subId"));
	}

	@Test
	public void contextMenuOpensTheBrowserAndTheEditScreens() {
		// Each context action is given the Tech row's position and id, and the intent it starts is
		// checked next.
		fragment.onContextItemSelected(menuItem(21, 1, tech.id));
		assertEquals("http://tech.example.com/", next().getDataString());
		fragment.onContextItemSelected(menuItem(22, 1, tech.id));
		Intent edit = next();
		assertEquals(SubEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(tech.id, edit.getLongExtra("subId", 0));
		fragment.onContextItemSelected(menuItem(24, 1, tech.id));
		assertEquals(ChangeFolderActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void contextMenuMarksReadAndUnsubscribes() {
		fragment.onContextItemSelected(menuItem(25, 1, tech.id));
		// Marking Tech read clears its local unread count and marks four items read on the server.
		waitFor(() -> Subscription.getSubById(context(), tech.id, false).unreadCount == 0);
		waitFor(() -> service.account().read.size() == 4);

		fragment.onContextItemSelected(menuItem(27, 1, tech.id));
		// Unsubscribing waits for the confirmation; after it the list drops to three rows and the
		// server no longer holds TECH.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> fragment.getListView().getCount() == 3);
		assertFalse(service.account().subs.containsKey(TECH));
	}
}
