/*
 * Robolectric tests of dialog-style screens opened inside a BaseDialogActivity host through each
 * fragment's static start or show method. Fragments are found by tag once their commit has run,
 * and their lists are driven with TestHelper's check and waitFor. The server account confirms what
 * each save sent. One test rebuilds the host from a saved Bundle to check that a dialog fragment
 * and its list survive recreation. The upgrade activity's tabbed pages and the stored
 * article-control preferences are covered too.
 */
package com.lorvivio.android.greader.reader.ui.dialog;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.ui.fragment.SubscribeBrowseBundleFragment;
import com.lorvivio.android.greader.ui.home.UpgradeActivity;
import com.lorvivio.android.greader.ui.item.ArticleControlsPreferenceFragment;
import com.lorvivio.android.reader.ui.BaseDialogActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The dialog screens (upgrade, article controls, folders, labels, bundle feeds), each started by
 * its own public start.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

	@Rule
	public final Service service = new Service(true);
	/**
	 * host() replaces the host and its controller, so later steps must use these fields rather
	 * than an earlier reference.
	 */
	private BaseDialogActivity host;
	private ActivityController<BaseDialogActivity> controller;

	@Before
	public void setUp() throws Exception {
		host(null);
	}

	/**
	 * A host activity, new or restored from the state its predecessor saved.
	 */
	private void host(Bundle state) {
		controller = Robolectric.buildActivity(BaseDialogActivity.class);
		// The theme is set before setup because AppCompat views need an AppCompat theme when they
		// are inflated.
		controller.get().setTheme(R.style.Theme_Reader_AppCompat);
		host = (state == null ? controller.setup() : controller.setup(state)).get();
	}

	private DialogFragment fragment(String tag) {
		// A fragment shown through a transaction can attach later, so the lookup by tag is awaited
		// before the cast.
		waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void upgradeShowsItsPagesInTabsAndKeepsTheTab() {
		ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class).setup();
		UpgradeActivity activity = controller.get();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		// Six tab views are expected, with the second labelled Widgets; the first page loads the
		// support HTML asset.
		assertEquals(6, tabs.getChildCount());
		assertEquals("Widgets", ((TextView) tabs.getChildAt(1)).getText().toString());
		WebView page = (WebView) activity.findViewById(R.id.body);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/html/upgrade_support.html", shadowOf(page).getLastLoadedUrl());
		View progress = ((View) page.getParent()).findViewById(R.id.progress);
		// Progress below 100 keeps the bar visible, and reaching 100 hides it.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// Tab 2 is selected before recreate, and the recreated pager must come back on item 2.
		tabs.getChildAt(2).performClick();
		controller.recreate();
		activity = controller.get();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		// The buy button opens the app's store page, and the home menu item finishes the activity.
		activity.findViewById(R.id.buy).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details"));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void articleControlsAreKeptWhereTheReadersReadThem() {
		// A one-element array lets the dismiss lambda set a flag the test can read.
		final boolean[] dismissed = { false };
		ArticleControlsPreferenceFragment.showDialog(host, d -> dismissed[0] = true);
		PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) host.getSupportFragmentManager().findFragmentById(
				R.id.preference_fragment);
		((CheckBoxPreference) prefs.findPreference("show_item_bar")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("show_zoom_button")).setChecked(true);
		// The checkbox changes reach Prefs at once, before the dialog closes.
		assertFalse(Prefs.isShowItemBar(context()));
		assertTrue(Prefs.isShowZoomButton(context()));
		// Dismissing the dialog must call the listener and remove the preference fragment from the
		// host.
		ShadowDialog.getLatestDialog().dismiss();
		waitFor(() -> dismissed[0]);
		assertNull(host.getSupportFragmentManager().findFragmentById(R.id.preference_fragment));
	}

	@Test
	public void changeFolderSavesTheFoldersAndMakesNewOnes() {
		Subscription tech = Subscription.getSubBy(context(), "uid", TECH, false);
		ChangeFolderFragment.start(host.getSupportFragmentManager(), tech.id);
		ChangeFolderFragment fragment = (ChangeFolderFragment) fragment("fragment_change_folder");
		// The list shows two folders. Unchecking Tech, checking Audio and pressing the positive
		// button leaves exactly Audio on the server.
		waitFor(() -> fragment.mListView.getAdapter() != null && fragment.mListView.getCount() == 2);
		check(fragment.mListView, "Tech", false);
		check(fragment.mListView, "Audio", true);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new HashSet<String>(Arrays.asList("Audio")).equals(service.account().subs.get(TECH).labels));

		ChangeFolderFragment.start(host.getSupportFragmentManager(), tech.id);
		ChangeFolderFragment again = (ChangeFolderFragment) fragment("fragment_change_folder");
		// The neutral button opens a text input. Entering Fresh there adds the folder as row 1 and
		// as a label on the server.
		waitFor(() -> again.getDialog() != null && again.getDialog().isShowing());
		((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(android.R.id.input)).setText("Fresh");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.mListView.getCount() == 2 && "Fresh".equals(((TextView) again.mListView.getAdapter().getView(1, null,
				again.mListView).findViewById(R.id.title)).getText().toString()));
		assertTrue(service.account().subs.get(TECH).labels.contains("Fresh"));

		ShadowToast.reset();
		// An unknown subscription id yields a sub_not_found toast instead of a dialog.
		ChangeFolderFragment.start(host.getSupportFragmentManager(), 999);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(host.getText(R.string.sub_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editTagChangesAnItemsLabels() {
		long n1 = itemId("Rain in the north");
		EditTagFragment.show(host.getSupportFragmentManager(), n1);
		DialogFragment fragment = fragment("fragment_edit_tag");
		waitFor(() -> ((ListView) fragment.getView().findViewById(android.R.id.list)).getCount() == 1);
		Bundle state = new Bundle();
		// Pausing, saving, stopping and destroying the host, then building a new one from the
		// state, must restore the fragment under its tag with its one label.
		controller.pause().saveInstanceState(state).stop().destroy();
		host(state);
		DialogFragment restored = fragment("fragment_edit_tag");
		ListView list = (ListView) restored.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
		check(list, "Later", false);
		// With Later unchecked, done must remove it from every item's labels on the server.
		restored.getView().findViewById(R.id.done).performClick();
		waitFor(() -> service.account().itemLabels.values().stream().noneMatch(l -> l.contains("Later")));

		EditTagFragment.show(host.getSupportFragmentManager(), n1);
		DialogFragment again = fragment("fragment_edit_tag");
		// The add button asks for a name, and Weather is then added to the item on the server.
		again.getView().findViewById(R.id.add).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.label)).setText("Weather");
		name.findViewById(R.id.ok_button).performClick();
		waitFor(() -> service.account().itemLabels.values().stream().anyMatch(l -> l.contains("Weather")));

		// With the server stopped, the list shows both labels. Unchecking Weather and saving fails
		// with a toast, and the dialog stays open.
		service.server.stop();
		ListView labels = (ListView) again.getView().findViewById(android.R.id.list);
		waitFor(() -> labels.getCount() == 2);
		check(labels, "Weather", false);
		ShadowToast.reset();
		again.getView().findViewById(R.id.done).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(again.getDialog().isShowing());
	}

	@Test
	public void bundleFeedsFromTheRawResourceOrTheOnlineSearch() throws Exception {
		// With a raw resource id the feeds come from that resource, three of them, and adding row
		// 1 subscribes to World.
		SubscribeBrowseBundleFragment.start(host.getSupportFragmentManager(), "google_news", "Google News", R.raw.google_news);
		DialogFragment fragment = fragment("fragment_subscribe_bundle");
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 3);
		list.getAdapter().getView(1, null, list).findViewById(R.id.add).performClick();
		String world = "feed/http://news.google.com/news?ned=us&topic=w&output=rss";
		waitFor(() -> Subscription.getSubBy(context(), "uid", world, false) != null);
		assertEquals("World", service.account().subs.get(world).title);
		fragment.dismiss();

		// Resource id 0 makes the fragment search online instead, so the server must first answer
		// for the external hosts.
		service.server.listenAsServices(new File("stubs/stub-server.p12"));
		SubscribeBrowseBundleFragment.start(host.getSupportFragmentManager(), "hobbies", "Hobbies", 0);
		DialogFragment online = fragment("fragment_subscribe_bundle");
		ListView feeds = (ListView) online.getView().findViewById(android.R.id.list);
		waitFor(() -> feeds.getAdapter() != null && feeds.getCount() == 3);
		assertEquals("Garden Blog", ((TextView) feeds.getAdapter().getView(0, null, feeds).findViewById(R.id.name)).getText());
		feeds.getAdapter().getView(0, null, feeds).findViewById(R.id.add).performClick();
		waitFor(() -> service.account().subs.containsKey("feed/http://garden.blogs.example.com/rss"));
	}
}
