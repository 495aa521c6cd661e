/*
 * Drives the home-screen widgets the way Robolectric's widget host would. Each test creates a
 * widget instance through the shadow AppWidgetManager and launches the configure or manage
 * activity with that widget id. It then acts on the list the activity fills and checks two things:
 * the text the provider drew into the widget's view, and what WidgetPreferences stored. Pro access
 * is off unless a test turns it on with Prefs, which is why the first test is refused and the
 * second one is not.
 */
package com.lorvivio.android.greader.reader.widget;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.ui.widget.WidgetMediumConfigure;
import com.lorvivio.android.greader.ui.widget.WidgetMediumProvider;
import com.lorvivio.android.greader.ui.widget.WidgetSmallConfigure;
import com.lorvivio.android.greader.ui.widget.WidgetSmallProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * The home-screen widgets as the widget host (Robolectric's AppWidgetManager) starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * A JUnit rule, so it is set up and torn down around every test in the class.
	 */
	@Rule
	public final Service service = new Service(true);
	private AppWidgetManager manager;

	@Before
	public void setUp() throws Exception {
		// The manager is fetched before each test, so that shadowOf(manager) refers to the
		// instance for the current test's context.
		manager = AppWidgetManager.getInstance(context());
	}


	/**
	 * Launches the activity with the same ACTION_APPWIDGET_CONFIGURE intent and widget id extra a
	 * host sends; setup() runs the activity through create, start and resume before it is
	 * returned.
	 */
	private <T extends Activity> T configure(Class<T> type, int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Reads whatever the provider last pushed into that widget's view; a viewId that is not a
	 * TextView fails with a ClassCastException.
	 */
	private String shown(int widgetId, int viewId) {
		View view = shadowOf(manager).getViewFor(widgetId);
		return ((TextView) view.findViewById(viewId)).getText().toString();
	}

	@Test
	public void setupIsRefusedWithoutProAccess() {
		int id = shadowOf(manager).createWidget(WidgetSmallProvider.class, R.layout.widget_small);
		WidgetSmallConfigure activity = configure(WidgetSmallConfigure.class, id);
		assertTrue(activity.isFinishing());
		// The toast may be posted after setup() returns, so the test waits for it instead of
		// asserting right away.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.limit_widget), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void aChoiceStoresTheWidgetAndDrawsIt() {
		// Without this, the configure activity would refuse exactly as in
		// setupIsRefusedWithoutProAccess.
		Prefs.setProVersionAccess(context(), true);
		int small = shadowOf(manager).createWidget(WidgetSmallProvider.class, R.layout.widget_small);
		WidgetSmallConfigure activity = configure(WidgetSmallConfigure.class, small);
		ListView choices = (ListView) activity.findViewById(android.R.id.list);
		// The choices load asynchronously; the seeded data yields seven rows.
		waitFor(() -> choices.getAdapter() != null && choices.getCount() == 7);
		// Clicking row 0 must set RESULT_OK with the widget id, and draw "All items" with 6
		// unread.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(small, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("All items", shown(small, R.id.widget_label));
		assertEquals("6", shown(small, R.id.widget_unread));

		int medium = shadowOf(manager).createWidget(WidgetMediumProvider.class, R.layout.widget_medium);
		WidgetMediumConfigure mediumSetup = configure(WidgetMediumConfigure.class, medium);
		ListView list = (ListView) mediumSetup.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 7);
		// Row 4 of the medium list is the Tech Daily subscription; choosing it must draw its
		// latest item and store type 3.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertEquals("Tech Daily", shown(medium, R.id.widget_label));
		assertEquals("3", shown(medium, R.id.widget_unread));
		assertEquals("Phones get thinner", shown(medium, R.id.widget_item));
		assertEquals(3, new WidgetPreferences(context()).getType(medium));

		// Reopening setup for an already configured widget and backing out must still report
		// RESULT_CANCELED.
		WidgetMediumConfigure backedOut = configure(WidgetMediumConfigure.class, medium);
		backedOut.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
	}

	@Test
	public void manageChoosesAllAFoldersSubscriptionAndALabel() {
		int id = shadowOf(manager).createWidget(WidgetMediumProvider.class, R.layout.widget_medium);
		WidgetPreferences prefs = new WidgetPreferences(context());
		// The stored type and the intent's extras must agree (both 3), with the label Later as the
		// current tag.
		prefs.setType(id, 3);
		Intent intent = new Intent(context(), WidgetManageActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
				.putExtra("app_widget_type", 3).putExtra("app_widget_tag", "user/-/label/Later");
		WidgetManageActivity activity = Robolectric.buildActivity(WidgetManageActivity.class, intent).setup().get();
		ExpandableListView list = activity.getExpandableListView();
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 5);

		// If the first row is not laid out yet, it is built from the adapter so the click still
		// has a view.
		list.performItemClick(list.getChildAt(0) != null ? list.getChildAt(0) : list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("all", prefs.getCategory(id));
		assertEquals("All items", shown(id, R.id.widget_label));

		// groups: folders Audio and Tech, label Later, starred, then World News
		list.expandGroup(1);
		// The child view is built from the adapter and onChildClick is called directly, because
		// the expanded child need not be laid out yet.
		View child = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		activity.onChildClick(list, child, 1, 0, 0);
		assertEquals(TECH, prefs.getCategory(id));
		assertEquals("Tech Daily", shown(id, R.id.widget_label));

		View label = list.getExpandableListAdapter().getGroupView(2, false, null, list);
		activity.onGroupClick(list, label, 2, 0);
		assertEquals("user/-/label/Later", prefs.getCategory(id));
		// The unread count is checked only after the selected marker appears on the label group,
		// since the widget update follows the selection.
		waitFor(() -> list.getExpandableListAdapter().getGroupView(2, false, null, list).findViewById(R.id.selected)
				.getVisibility() == View.VISIBLE);
		assertEquals("1", shown(id, R.id.widget_unread));
	}
}
