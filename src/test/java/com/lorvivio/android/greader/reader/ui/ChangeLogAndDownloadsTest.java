/*
 * Robolectric tests for two screens. The change log is checked through the intents its buttons and
 * in-page links start. The download history is checked through files that the test creates in the
 * media download folder with chosen modification times. Intents are read back with
 * getNextStartedActivity in the order they were started, so each check consumes the intent from
 * the action just before it. Asynchronous list loads are awaited with TestHelper's waitFor and
 * whileLoading.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogAndDownloadsTest {

	/**
	 * Unwraps the intent carried inside a chooser, for buttons that start a chooser rather than
	 * their target directly.
	 */
	private static Intent inner(Intent chooser) {
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void changeLogButtonsAndPromotionLinks() {
		ChangeLogActivity activity = Robolectric.setupActivity(ChangeLogActivity.class);
		WebView body = (WebView) activity.findViewById(R.id.body);
		assertEquals("file:///android_asset/changelog.html", shadowOf(body).getLastLoadedUrl());

		// While checkActivities is on, starting an intent that no activity handles throws, so the
		// rate button's intent cannot resolve here and the screen must answer with a toast. It is
		// switched off again so that later intents are only recorded.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.rate).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		shadowOf(activity.getApplication()).checkActivities(false);

		activity.findViewById(R.id.feedback).performClick();
		assertEquals("mailto:support@greader.example.com", inner(shadowOf(activity).getNextStartedActivity()).getDataString());
		// Custom-scheme links are fed straight to the page's WebViewClient. Each one must start an
		// activity: the promotion screen with its flag for one scheme, and a send chooser for the
		// other.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "facebook://promotion");
		Intent promotion = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), promotion.getComponent().getClassName());
		assertTrue(promotion.getBooleanExtra("facebook_promotion", false));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "email://promotion");
		assertEquals(Intent.ACTION_SEND, inner(shadowOf(activity).getNextStartedActivity()).getAction());
		activity.findViewById(R.id.close).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Creates an empty file in the download folder, or accepts one left by an earlier run, then
	 * sets its modification time, which decides the row order below.
	 */
	private static File file(String name, long modified) throws Exception {
		File f = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH, name);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile() || f.exists());
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void downloadHistoryListsFiltersOpensAndDeletes() throws Exception {
		File episode = file(new File(ReaderAPI.getDownloadMediaFileName("http://x/episode1.mp3", "uid")).getName(), 1000000000L);
		file("photo.png", 2000000000L);
		file("notes.txt", 3000000000L);
		DownloadHistoryActivity activity = Robolectric.setupActivity(DownloadHistoryActivity.class);
		DownloadHistoryFragment fragment = (DownloadHistoryFragment) activity.getSupportFragmentManager().findFragmentById(
				android.R.id.content);
		ListView list = fragment.getListView();
		// Three files exist but only two rows are expected, so the text file is left out even
		// though it is the newest. photo.png, modified at 2000000000 ms, is listed above the
		// episode at 1000000000 ms, so the order is newest first.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("photo.png", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText());
		assertEquals("episode1.mp3", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText());

		((EditText) activity.findViewById(R.id.query)).setText("epi");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Clicking the single row left by the filter opens the episode by its absolute path.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(episode.getAbsolutePath(), open.getData().getPath());
		assertEquals("audio/mpeg", open.getType());

		// The context action with id Menu.FIRST + 1 must delete the file from disk, not only its
		// row.
		fragment.onContextItemSelected(menuItem(Menu.FIRST + 1, 0, 0));
		assertFalse(episode.exists());
		waitFor(() -> list.getAdapter().getCount() == 1);
		file("photo2.png", 2100000000L);
		// A file added after the first load shows up only once the update button reloads the list.
		whileLoading(list, () -> activity.findViewById(R.id.update).performClick());
		waitFor(() -> list.getAdapter().getCount() == 2);

		// Starting a reload and removing the fragment in the same step checks that the progress
		// dialog is not left showing once the fragment is gone.
		whileLoading(list, () -> {
			activity.findViewById(R.id.update).performClick();
			activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
