/*
 * Runs the home screen with the large-land qualifier. There HomeActivity finishes and hands off to
 * HomeMultiPaneActivity, which keeps the subscription list and item list in one activity and opens
 * an item pane beside them. start ends with subscription row 1, Tech Daily, selected and its three
 * items listed. The helpers read the shared activity field, and the tests check pane visibility,
 * counter text, Prefs and the stub service account.
 */
package com.lorvivio.android.greader.reader.ui.tablet;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.ui.ItemListFragment;
import com.lorvivio.android.greader.reader.ui.SubListFragment;
import com.lorvivio.android.greader.reader.ui.phone.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class HomeMultiPaneActivityTest {

	@Rule
	public final Service service = new Service(true);
	private HomeMultiPaneActivity activity;
	private ActivityController<HomeMultiPaneActivity> controller;



	private ListView subs() {
		return ((SubListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sub_list)).getListView();
	}

	private ListView items() {
		ItemListFragment list = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
		// Returns null while the item list fragment or its view is missing, so waits test for null
		// before counting.
		return (list == null || list.getView() == null) ? null : list.getListView();
	}

	private String numberOf() {
		return ((TextView) activity.findViewById(R.id.number_of)).getText().toString();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.sub_title)).getText().toString();
	}

	private void choose(ListView list, int position) {
		// The click waits until the list holds more than position rows, so the adapter lookup
		// stays in range.
		waitFor(() -> list.getCount() > position);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	private void start() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		assertTrue(home.isFinishing());
		assertEquals(HomeMultiPaneActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		controller = Robolectric.buildActivity(HomeMultiPaneActivity.class).setup();
		activity = controller.get();
		// ReaderHelper.dualPane is a shared static flag that has to be true once the multi-pane
		// activity is set up.
		assertTrue(ReaderHelper.dualPane);
		choose(subs(), 1);
		waitFor(() -> items() != null && items().getCount() == 3);
		assertEquals("Tech Daily", title());
	}

	@Test
	public void anItemOpensBesideTheListAndClosingItBringsBackTheSubscriptions() {
		start();
		choose(items(), 0);
		waitFor(() -> numberOf().equals("1/3"));
		// Opening an item hides the subscription list and shows the item pane; popping the back
		// stack later reverses both.
		assertEquals(View.GONE, activity.findViewById(R.id.sub_list).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.item_pane).getVisibility());

		activity.findViewById(R.id.icon_star).performClick();
		waitFor(() -> service.account().starred.isEmpty());
		activity.findViewById(R.id.item_menu_button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not clicked through, so its listener is called directly with the menu's own
		// inversion item, and the result is read from Prefs.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_inversion));
		assertTrue(Prefs.isItemViewInverse(context()));
		// With volume_key_action at 1, volume-down moves the pane forward from 1/3 to 2/3, as on
		// the phone item screen.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("volume_key_action", 1).commit();
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitFor(() -> numberOf().equals("2/3"));

		activity.getSupportFragmentManager().popBackStackImmediate();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sub_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.item_pane).getVisibility());
	}

	@Test
	public void theItemShowsItsAuthorAsTextAndStaysOpenOnRotation() {
		db().execSQL("UPDATE items SET author = ? WHERE title = ?", new Object[] { "Ann <ann@example.com>", "Phones get thinner" });
		start();
		choose(items(), 0);
		waitFor(() -> numberOf().equals("1/3"));
		// The page is found by its tag, the item's id, and has to show the author HTML-escaped.
		WebView web = (WebView) activity.findViewById(R.id.web_view_pager).findViewWithTag(
				itemId("Phones get thinner"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("by Ann &lt;ann@example.com&gt;"));

		((ViewPager) activity.findViewById(R.id.web_view_pager)).setCurrentItem(1);
		waitFor(() -> numberOf().equals("2/3"));
		controller.recreate();
		activity = controller.get();
		waitFor(() -> numberOf().equals("2/3"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.item_pane).getVisibility());
	}

	@Test
	public void markingASubscriptionReadMovesOnToTheNextOne() {
		start();
		long tech = Subscription.getSubBy(context(), "uid", TECH, false).id;
		((SubListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sub_list)).onContextItemSelected(menuItem(25,
				1, tech));
		waitFor(() -> ReaderHelper.itemFilter.sub != null && ReaderHelper.itemFilter.sub.title.equals("Weekly Podcast"));
		waitFor(() -> items().getCount() == 1);
		assertEquals("Weekly Podcast", title());
		assertEquals(2, subs().getCheckedItemPosition());
	}

	@Test
	public void closingThePaneOnItsLastItemMarksItReadOnTheService() {
		start();
		choose(subs(), 2);
		waitFor(() -> items().getCount() == 1);
		choose(items(), 0);
		// With the only item of the third subscription open, popping the back stack has to bring
		// the account to two reads.
		waitFor(() -> numberOf().equals("1/1"));
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor(() -> service.account().read.size() == 2);
	}

	@Test
	public void theMenuListsTheSavedPagesBesideTheSubscriptions() {
		// One item is marked cached before start so the saved-pages list has a row. Picking
		// subscription 1 afterwards has to bring its three items back.
		db().execSQL("UPDATE items SET cached = 1 WHERE title = ?", new Object[] { "Old news on tablets" });
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_saved_pages);
		waitFor(() -> items() != null && items().getCount() == 1);
		assertEquals("Saved pages", title());
		choose(subs(), 1);
		waitFor(() -> items() != null && items().getCount() == 3);
	}
}
