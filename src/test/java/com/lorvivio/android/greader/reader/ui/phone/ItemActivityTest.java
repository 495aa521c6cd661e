/*
 * Exercises ItemActivity the way a user reaches it. open taps a row in a real ItemListActivity,
 * builds the item screen from the intent that tap started, and keeps it in the controller and
 * activity fields. web and current then read that shared activity and the shared
 * ReaderHelper.itemFilter to find the page of the item now shown, and lastUrl reads what that page
 * loaded. The tests drive buttons, menus, keys and dialogs, then check the effects in Prefs, in
 * the database's item rows, in files on disk and in the stub account of the Service rule.
 */
package com.lorvivio.android.greader.reader.ui.phone;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.ads.AdView;
import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.ui.ItemListFragment;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

	@Rule
	public final Service service = new Service(true);
	private ActivityController<ItemActivity> controller;
	private ItemActivity activity;



	/**
	 * Opens the item at position of the feed's item list, as a tap there does.
	 */
	private ItemActivity open(String feed, int position) {
		// The subscription is looked up by its uid, so tests pass a feed uid rather than a row id.
		Intent list = new Intent(context(), ItemListActivity.class).putExtra("force_recreate", true).putExtra("subId",
				Subscription.getSubBy(context(), "uid", feed, false).id);
		ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, list).setup().get();
		waitFor(() -> items.getSupportFragmentManager().findFragmentByTag("fragment_list") != null);
		ListView rows = ((ItemListFragment) items.getSupportFragmentManager().findFragmentByTag("fragment_list")).getListView();
		// Waiting until the list holds more than position rows keeps the adapter lookup below in
		// range; position 2 needs at least three rows.
		waitFor(() -> rows.getCount() > position);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
		Intent intent = shadowOf(items).getNextStartedActivity();
		// The started intent is resolved through the package manager instead of being read for a
		// component, because the list may start the item screen by action and data alone.
		assertEquals(ItemActivity.class.getName(), context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		controller = Robolectric.buildActivity(ItemActivity.class, intent).setup();
		activity = controller.get();
		waitFor(() -> web() != null);
		return activity;
	}

	/**
	 * Returns null until some pager child is tagged with the current item's id, so callers also
	 * use it to wait for the page to exist; pages tagged with other items are passed over.
	 */
	private WebView web() {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.web_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getTag() != null && pager.getChildAt(i).getTag().equals(current().id))
				return (WebView) pager.getChildAt(i);
		return null;
	}

	/**
	 * A fresh cursor is opened and closed on every call, so the item follows whatever
	 * ReaderHelper.itemFilter.position holds at that moment, not the position open was given.
	 */
	private Item current() {
		Cursor c = ReaderManager.getItemCursor(context(), ReaderHelper.itemFilter);
		c.moveToPosition(ReaderHelper.itemFilter.position);
		Item item = new Item(c);
		c.close();
		return item;
	}

	private String lastUrl() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	@Test
	public void pagesThroughTheItemsMarkingThemReadAndKeepsThePlaceOnRotation() {
		open(TECH, 0);
		assertEquals("1/3", ((TextView) activity.findViewById(R.id.number_of)).getText().toString());
		// The first item shown becomes read with no tap; after next moves the counter from 1/3 to
		// 2/3, the second item is checked the same way.
		waitFor(() -> Item.getItemById(context(), itemId("Phones get thinner"), false).read);
		activity.findViewById(R.id.next).performClick();
		waitFor(() -> ((TextView) activity.findViewById(R.id.number_of)).getText().toString().equals("2/3"));
		waitFor(() -> Item.getItemById(context(), itemId("A new laptop"), false).read);

		activity.findViewById(R.id.keep_unread).performClick();
		waitFor(() -> !Item.getItemById(context(), itemId("A new laptop"), false).read);
		assertEquals(activity.getText(R.string.item_keep_unread), ShadowToast.getTextOfLatestToast());

		controller.recreate();
		activity = controller.get();
		waitFor(() -> ((TextView) activity.findViewById(R.id.number_of)).getText().toString().equals("2/3"));
		activity.finish();
		// The service account is checked only after the activity is destroyed: two reads for the
		// two pages shown, and one kept-unread for the second.
		controller.pause().stop().destroy();
		waitFor(() -> service.account().read.size() == 2 && service.account().keptUnread.size() == 1);
	}

	@Test
	public void opensOnTheFirstItemWhenStartedWithNoExtras() {
		activity = Robolectric.buildActivity(ItemActivity.class, new Intent(context(), ItemActivity.class)).setup().get();
		waitFor(() -> web() != null);
	}

	@Test
	public void volumeKeysMoveWhereTheSettingSaysAndStopAtTheEnds() {
		// With volume_key_action at 1, the test opens position 2, the last of three. There
		// volume-down brings only the item_last toast, while volume-up steps back to 2/3.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("volume_key_action", 1).commit();
		open(TECH, 2);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.item_last), ShadowToast.getTextOfLatestToast());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitFor(() -> ((TextView) activity.findViewById(R.id.number_of)).getText().toString().equals("2/3"));
	}

	@Test
	public void feedWebAndSavedViewsWithTheReaderSettings() throws Exception {
		// The author is written straight into the database with angle brackets, so the feed view
		// has to show it HTML-escaped.
		db().execSQL("UPDATE items SET author = ? WHERE title = ?", new Object[] { "Ann <ann@example.com>", "Phones get thinner" });
		open(TECH, 0);
		Item item = current();
		assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("by Ann &lt;ann@example.com&gt;"));
		activity.findViewById(R.id.web_view).performClick();
		assertEquals(item.link, lastUrl());
		// The shadowed web view loads nothing, so the page-finished callback is fired by hand
		// before the readability button; that button then loads a javascript: URL into the same
		// view.
		shadowOf(web()).getWebViewClient().onPageFinished(web(), item.link);
		activity.findViewById(R.id.readability).performClick();
		assertTrue(lastUrl().startsWith("javascript:"));
		activity.findViewById(R.id.cache_view).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.download_not_found), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.menu_download);
		waitFor(() -> Item.getItemById(context(), item.id, false).cached);
		activity.findViewById(R.id.cache_view).performClick();
		assertEquals("file://" + ReaderHelper.getCachedItemFile(item.uid).getAbsolutePath(), lastUrl());

		// Each of the three menu entries is checked by the Prefs flag it leaves. The long press on
		// the title bar turns on full screen and shows the button that leaves it.
		shadowOf(activity).clickMenuItem(R.id.menu_inversion);
		assertTrue(Prefs.isItemViewInverse(context()));
		shadowOf(activity).clickMenuItem(R.id.menu_load_image);
		assertFalse(Prefs.isItemLoadImages(context()));
		shadowOf(activity).clickMenuItem(R.id.menu_image_fit);
		assertFalse(Prefs.isItemImageFit(context()));
		activity.findViewById(R.id.title_bar).performLongClick();
		assertTrue(Prefs.isFullscreen(context()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_off).getVisibility());
	}

	@Test
	public void starBrowserSendAndTheShareGrid() {
		open(TECH, 1);
		activity.findViewById(R.id.icon_star).performClick();
		// Starring, browser, send and tag are each checked by what they hand on: the service's
		// starred list reaching two, the VIEW data, a chooser action and the itemId extra.
		waitFor(() -> service.account().starred.size() == 2);
		activity.findViewById(R.id.browser).performClick();
		assertEquals(current().link, shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.send).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.menu_tag);
		assertEquals(current().id, shadowOf(activity).getNextStartedActivity().getLongExtra("itemId", 0));

		activity.findViewById(R.id.share).performClick();
		// The share button shows a popup whose content view is a grid of six entries; here they
		// are told apart only by what a click on each does.
		ViewGroup grid = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(6, grid.getChildCount());
		grid.getChildAt(4).performClick();
		assertEquals("http://www.google.com/gwt/x?u=" + URLEncoder.encode(current().link), lastUrl());
		activity.findViewById(R.id.share).performClick();
		grid.getChildAt(0).performClick();
		Dialog translate = ShadowDialog.getLatestDialog();
		((Spinner) translate.findViewById(R.id.offline_spinner)).setSelection(1);
		translate.findViewById(R.id.ok_button).performClick();
		assertEquals("de", Prefs.getTranslationLanguage(context()));
		assertTrue(lastUrl().startsWith("http://translate.google.com/translate?sl=auto&tl=de&u="));
		activity.findViewById(R.id.share).performClick();
		grid.getChildAt(1).performClick();
		assertEquals("com.lorvivio.android.greader.reader.ui.FacebookActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void podcastsDownloadOnlyWithProAccessAndPlay() {
		open("feed/http://podcast.example.com/rss", 0);
		Item episode = current();
		// No pro access has been set yet, so the screen carries one AdView and the first download
		// attempt ends in the limit_podcast_download toast.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad)).getChildCount());
		assertTrue(((ViewGroup) activity.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);

		activity.findViewById(R.id.icon_media).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.limit_podcast_download), ShadowToast.getTextOfLatestToast());

		Prefs.setProVersionAccess(context(), true);
		File file = new File(ReaderAPI.getDownloadMediaFileName(episode.media, episode.uid));
		activity.findViewById(R.id.icon_media).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(file::exists);
		activity.findViewById(R.id.icon_media).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peek leaves the intent queued while polling, then getNextStartedActivity takes it, so
		// the wait does not swallow the play intent.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg", play.getType());
		assertEquals(file.getAbsolutePath(), play.getData().getPath());
	}

	@Test
	public void webViewContextMenuAndTheCaptionBridge() throws Exception {
		open(TECH, 1);
		WebView web = web();
		String image = service.server.url() + "/media/t2.png";
		// The hit test result is set on the shadow before createContextMenu, so the menu is built
		// for an image at the stub server's URL.
		shadowOf(web).setHitTestResult(hit(WebView.HitTestResult.IMAGE_TYPE, image));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		web.createContextMenu(menu);
		// The menu actions are called by id and checked by effect in turn: the clipboard holding
		// the image URL, a file at ReaderAPI's name for that URL with a null uid, and a loaded URL
		// mentioning showCaption.
		menu.performIdentifierAction(35, 0);
		assertEquals(image, ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		menu.performIdentifierAction(38, 0);
		waitFor(() -> new File(ReaderAPI.getDownloadMediaFileName(image, null)).exists());
		menu.performIdentifierAction(37, 0);
		assertTrue(lastUrl().contains("showCaption"));

		// The page's JavaScript bridge is registered as backdoor. Only an Object comes back, so
		// showCaption is found by reflection, and the call has to open an alert titled with its
		// first argument.
		Object backdoor = shadowOf(web).getJavascriptInterface("backdoor");
		backdoor.getClass().getMethod("showCaption", String.class, String.class).invoke(backdoor, "Laptop", "On a desk");
		assertEquals("Laptop", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * HitTestResult's constructor and setters are hidden from the public SDK, so the result is
	 * built and filled by reflection.
	 */
	private static WebView.HitTestResult hit(int type, String extra) throws Exception {
		WebView.HitTestResult result = WebView.HitTestResult.class.getDeclaredConstructor().newInstance();
		WebView.HitTestResult.class.getMethod("setType", int.class).invoke(result, type);
		WebView.HitTestResult.class.getMethod("setExtra", String.class).invoke(result, extra);
		return result;
	}
}
