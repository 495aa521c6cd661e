/*
 * Robolectric tests that send an item to Facebook, Instapaper and Read It Later.
 * AsyncFacebookRunner records each post as a Bundle in its static posts list, which the tests
 * inspect. The test server's saved map collects link and title pairs for the other two services,
 * keyed by host. Credentials stored in Prefs decide whether a screen sends on start or waits for
 * input, and a failed send clears the stored password.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.lorvivio.android.facebook.SessionEvents;
import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.provider.Item;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending an item to Facebook (the SDK stand-in), Instapaper and Read It Later (the stub server
 * on their fixed addresses).
 */
@RunWith(RobolectricTestRunner.class)
public class SendItemTest {

	@Rule
	public final Service service = new Service(true);

	@Before
	public void setUp() throws Exception {
		// Makes the server also answer for the external services' hosts, using the given key store
		// file.
		service.server.listenAsServices(new File("stubs/stub-server.p12"));
		// posts is static and outlives a test, so it is cleared to keep indexes starting at 0.
		AsyncFacebookRunner.posts.clear();
	}

	/**
	 * Waits for any toast and returns its text. It cannot tell a new toast from an old one, so
	 * callers reset ShadowToast first wherever an earlier toast exists.
	 */
	private static String toast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void facebookPostsAnItemOnceLoggedIn() {
		// Sixty repeats of a ten-digit block give 600 characters of text inside the paragraph.
		StringBuilder text = new StringBuilder("<p>");
		for (int i = 0; i < 60; i++)
			text.append("0123456789");
		long id = item(1, "long", 1, "content", text + "</p>", "link", "http://x/long");
		FacebookActivity activity = start(FacebookActivity.class, "itemId", id);
		View publish = activity.findViewById(R.id.publish);
		// Publish stays invisible until the login button is clicked, and becomes visible right
		// after.
		assertEquals(View.INVISIBLE, publish.getVisibility());
		activity.findViewById(R.id.login).performClick();
		assertEquals(View.VISIBLE, publish.getVisibility());

		((EditText) activity.findViewById(R.id.note)).setText("Worth a read");
		publish.performClick();
		waitFor(activity::isFinishing);
		Bundle post = AsyncFacebookRunner.posts.get(0);
		assertEquals("me/feed", post.getString("graph_path"));
		assertEquals("Worth a read", post.getString("message"));
		assertEquals("http://x/long", post.getString("link"));
		// The 600 characters of content arrive as a 504-character description, so the text is cut
		// before posting. The item has no media, so no picture key is sent.
		assertEquals(504, post.getString("description").length());
		assertFalse(post.containsKey("picture"));

		Item laptop = Item.getItemById(context(), itemId("A new laptop"), false);
		// The second item is published without a login click, so the earlier session still holds;
		// the item's media value becomes the picture.
		activity = start(FacebookActivity.class, "itemId", laptop.id);
		activity.findViewById(R.id.publish).performClick();
		waitFor(() -> AsyncFacebookRunner.posts.size() == 2);
		assertEquals(laptop.media, AsyncFacebookRunner.posts.get(1).getString("picture"));
	}

	@Test
	public void facebookPromotionAndTheButtonFollowingTheSession() {
		// With the promotion extra, the post carries a fixed name and the app icon URL instead of
		// an item.
		FacebookActivity activity = start(FacebookActivity.class, "facebook_promotion", true);
		activity.findViewById(R.id.login).performClick();
		activity.findViewById(R.id.publish).performClick();
		waitFor(() -> AsyncFacebookRunner.posts.size() == 1);
		assertEquals("I love gReader", AsyncFacebookRunner.posts.get(0).getString("name"));
		assertEquals(activity.getString(R.string.app_icon_url), AsyncFacebookRunner.posts.get(0).getString("picture"));

		activity = start(FacebookActivity.class, "facebook_promotion", true);
		// Still logged in from the previous start, publish shows at once; the login button then
		// logs out and hides it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.publish).getVisibility());
		activity.findViewById(R.id.login).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.publish).getVisibility());
		// A login error reported through SessionEvents surfaces as a toast that starts with
		// msg_login_fail.
		SessionEvents.onLoginError("denied");
		assertTrue(toast().startsWith(activity.getString(R.string.msg_login_fail)));
	}

	@Test
	public void instapaperSendsWithStoredOrEnteredCredentials() {
		long id = itemId("Rain in the north");
		Prefs.setInstapaperUsername(context(), "reader");
		Prefs.setInstapaperPassword(context(), "paper");
		// With username and password stored, the screen sends on start and finishes without any
		// click.
		InstapaperActivity activity = start(InstapaperActivity.class, "itemId", id);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getText(R.string.service_instapaper_add_success), toast());
		List<String[]> saved = service.server.saved.get("www.instapaper.com");
		// Each saved entry holds the link at index 0 and the title, with the " [gReader]" suffix,
		// at index 1.
		assertEquals("Rain in the north [gReader]", saved.get(0)[1]);
		assertEquals(Item.getItemById(context(), id, false).link, saved.get(0)[0]);

		Prefs.setInstapaperPassword(context(), "");
		activity = start(InstapaperActivity.class, "itemId", id);
		ShadowToast.reset();
		// With the password cleared, pressing OK on empty fields only asks for a login.
		activity.findViewById(R.id.ok).performClick();
		assertEquals(activity.getText(R.string.service_login_message), toast());
		((EditText) activity.findViewById(R.id.username)).setText("reader");
		((EditText) activity.findViewById(R.id.password)).setText("wrong");
		ShadowToast.reset();
		activity.findViewById(R.id.ok).performClick();
		// A wrong password gives an add error, keeps the stored password empty, and adds nothing
		// to the list, which still holds one entry.
		assertEquals(activity.getText(R.string.service_add_error), toast());
		assertEquals("", Prefs.getInstapaperPassword(context()));
		assertEquals(1, saved.size());
	}

	@Test
	public void readItLaterKeepsEnteredCredentialsAndSends() {
		long id = itemId("Rain in the north");
		ReadItLaterActivity activity = start(ReadItLaterActivity.class, "itemId", id);
		((EditText) activity.findViewById(R.id.username)).setText("reader");
		((EditText) activity.findViewById(R.id.password)).setText("later");
		activity.findViewById(R.id.ok).performClick();
		assertEquals(activity.getText(R.string.service_ril_add_success), toast());
		// A successful send stores the entered password.
		assertEquals("later", Prefs.getReadItLaterPassword(context()));
		assertEquals("Rain in the north [gReader]", service.server.saved.get("readitlaterlist.com").get(0)[1]);

		// With a wrong password stored, the screen sends on start, and the failure clears the
		// password to an empty string.
		Prefs.setReadItLaterPassword(context(), "wrong");
		ShadowToast.reset();
		activity = start(ReadItLaterActivity.class, "itemId", id);
		assertEquals(activity.getText(R.string.service_add_error), toast());
		assertEquals("", Prefs.getReadItLaterPassword(context()));
	}
}
