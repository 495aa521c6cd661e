/*
 * Drives the phone ItemListActivity against the stub service of the Service rule. start and
 * fromMenu both build the list screen: start from an optional subscription uid, fromMenu from the
 * intent HomeActivity's menu starts. Both go through open, which keeps the activity in a field
 * that fragment, list, rows and title read. Each test taps buttons, menus or context actions and
 * checks the row count, Prefs, database item rows, saved files or the service account.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.ui.EditTagActivity;
import com.lorvivio.android.greader.reader.ui.ItemGridFragment;
import com.lorvivio.android.greader.reader.ui.ItemListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	@Rule
	public final Service service = new Service(true);
	private ItemListActivity activity;



	private Fragment fragment() {
		// The list and grid fragments both sit under the tag fragment_list, so this returns
		// whichever one the view button last put there.
		return activity.getSupportFragmentManager().findFragmentByTag("fragment_list");
	}

	private ListView list() {
		return ((ItemListFragment) fragment()).getListView();
	}

	private ItemListActivity start(String feed) {
		Intent intent = new Intent(context(), ItemListActivity.class).putExtra("force_recreate", true);
		// A null feed leaves subId out and opens the list with no subscription chosen; the first
		// test counts six rows there.
		if (feed != null)
			intent.putExtra("subId", Subscription.getSubBy(context(), "uid", feed, false).id);
		return open(intent);
	}

	private ItemListActivity open(Intent intent) {
		activity = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
		// Rows are counted only once the fragment has a view and its loading indicator is gone.
		waitFor(() -> fragment() != null && fragment().getView() != null
				&& fragment().getView().findViewById(R.id.loading).getVisibility() == View.GONE);
		return activity;
	}

	private int rows() {
		waitFor(() -> fragment().getView().findViewById(R.id.loading).getVisibility() == View.GONE);
		return list().getCount();
	}

	@Test
	public void aTapOpensTheItemAndTheBarFiltersTheList() {
		start(null);
		assertEquals(6, rows());
		ListView list = list();
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The tap starts an ACTION_VIEW intent whose data is the session URI built from the same
		// item id carried in its itemId extra.
		assertEquals(Item.buildSessionUri(String.valueOf(open.getLongExtra("itemId", 0))), open.getData());

		// The bar starts in unread-only mode, and one tap turns it off and shows a seventh row.
		// The query rain then leaves one match, and the view button switches between grid and list
		// fragments, recording grid view in Prefs.
		activity.findViewById(R.id.unread_only_button).performClick();
		assertFalse(Prefs.isViewUnreadOnly(context()));
		waitFor(() -> list().getCount() == 7);

		activity.findViewById(R.id.search_button).performClick();
		((EditText) activity.findViewById(R.id.query)).setText("rain");
		waitFor(() -> list().getCount() == 1);

		activity.findViewById(R.id.list_view_button).performClick();
		waitFor(() -> fragment() instanceof ItemGridFragment);
		assertTrue(Prefs.isGridView(context()));
		activity.findViewById(R.id.list_view_button).performClick();
		waitFor(() -> fragment() instanceof ItemListFragment);
	}

	@Test
	public void markAllReadAsksFirstForEverythingAndGoesAtOnceForASubscription() {
		start(null);
		activity.findViewById(R.id.mark_all_button).performClick();
		// With no subscription chosen, mark-all asks first. Confirming marks all seven items read
		// on the service, zeroes the unread count and closes the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> service.account().read.size() == 7);
		assertTrue(activity.isFinishing());
		assertEquals(0, Prefs.getUnreadCount(context()));
	}

	@Test
	public void markAllReadOfOneSubscriptionOrOlderThanADay() {
		start(TECH);
		assertEquals(3, rows());
		// A long press opens a dialog instead of finishing the list, and the account already holds
		// one read before any choice. Choice 1 adds a second read, marking the chips item but not
		// the laptop one.
		longPress(activity.findViewById(R.id.mark_all_button));
		assertFalse(activity.isFinishing());
		assertEquals(1, service.account().read.size());
		AlertDialog olderThan = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(olderThan).clickOnItem(1);
		waitFor(() -> service.account().read.size() == 2);
		waitFor(() -> Item.getItemById(context(), itemId("Chips and more chips"), false).read);
		assertFalse(Item.getItemById(context(), itemId("A new laptop"), false).read);

		// Inside one subscription a plain tap marks the rest at once with no dialog. The account
		// reaches four reads and the Tech unread count drops to zero.
		activity.findViewById(R.id.mark_all_button).performClick();
		waitFor(() -> service.account().read.size() == 4);
		assertEquals(0, Subscription.getSubBy(context(), "uid", TECH, false).unreadCount);
	}

	/**
	 * The item list that the launcher's menu entry opens, with the tag at this place in its list
	 * chosen when it offers one.
	 */
	private int fromMenu(int menuId, int tag) {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf(home).clickMenuItem(menuId);
		// A negative tag skips the dialog, for menu entries that offer none.
		if (tag >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tag);
		open(shadowOf(home).getNextStartedActivity());
		return rows();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.sub_title)).getText().toString();
	}

	@Test
	public void theLaunchersMenuOpensAFolderTheStarredItemsTheSavedPagesAndThePodcasts() {
		assertEquals(3, fromMenu(R.id.menu_tags, 3));
		assertEquals("Tech", title());
		assertEquals(1, fromMenu(R.id.menu_tags, 0));
		assertEquals("Starred items", title());
		// The saved-pages list needs a cached item, so one is marked cached in the database first;
		// that list hides the mark-all button.
		db().execSQL("UPDATE items SET cached = 1 WHERE title = ?", new Object[] { "Old news on tablets" });
		assertEquals(1, fromMenu(R.id.menu_saved_pages, -1));
		assertEquals("Saved pages", title());
		assertEquals(View.GONE, activity.findViewById(R.id.mark_all_button).getVisibility());
		assertEquals(1, fromMenu(R.id.menu_podcasts, -1));
		assertEquals(itemId("Episode 1"), list().getItemIdAtPosition(0));
	}

	@Test
	public void itemContextActions() {
		start(TECH);
		ItemListFragment items = (ItemListFragment) fragment();
		long first = list().getItemIdAtPosition(0), second = list().getItemIdAtPosition(1);

		// Context actions are passed by id with the position and item id they act on, and each is
		// checked only by the effect waited for after it. The effects are: starred emptied, both
		// items read with three service reads, one kept-unread, the saved file written then
		// removed, a chooser wrapping the link, then the tag editor.
		items.onContextItemSelected(menuItem(11, 0, first));
		waitFor(() -> service.account().starred.isEmpty());
		items.onContextItemSelected(menuItem(5, 1, second));
		waitFor(() -> Item.getItemById(context(), second, false).read && Item.getItemById(context(), first, false).read
				&& service.account().read.size() == 3);
		items.onContextItemSelected(menuItem(4, 0, first));
		waitFor(() -> service.account().keptUnread.size() == 1);
		assertFalse(Item.getItemById(context(), first, false).read);

		items.onContextItemSelected(menuItem(6, 0, first));
		waitFor(() -> Item.getItemById(context(), first, false).cached);
		Item saved = Item.getItemById(context(), first, false);
		assertTrue(ReaderHelper.getCachedItemFile(saved.uid).length() > 0);
		items.onContextItemSelected(menuItem(8, 0, first));
		assertFalse(ReaderHelper.getCachedItemFile(saved.uid).exists());
		assertFalse(Item.getItemById(context(), first, false).cached);

		items.onContextItemSelected(menuItem(1, 0, first));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(saved.link, ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		items.onContextItemSelected(menuItem(15, 0, first));
		assertEquals(EditTagActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOfflineSyncSavesThePagesOfSubscriptionsThatAskForIt() {
		Subscription tech = Subscription.getSubBy(context(), "uid", TECH, false);
		// The Tech subscription's settings are rewritten before the sync. Afterwards its item is
		// saved with cachedFormat 1 and a file on disk, while Rain in the north stays uncached.
		ReaderManager.newInstance(context()).editSubscription(tech, tech.title, false,
				false, true, false, 0, 0);
		start(TECH);
		longPress(activity.findViewById(R.id.sync_button));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_progress).getVisibility());
		waitFor(() -> !ReaderHelper.isSyncing);
		assertEquals(View.GONE, activity.findViewById(R.id.sync_progress).getVisibility());
		Item saved = Item.getItemById(context(), itemId("Phones get thinner"), false);
		assertTrue(saved.cached);
		assertEquals(1, saved.cachedFormat);
		assertTrue(ReaderHelper.getCachedItemFile(saved.uid).exists());
		assertFalse(Item.getItemById(context(), itemId("Rain in the north"), false).cached);
	}
}
