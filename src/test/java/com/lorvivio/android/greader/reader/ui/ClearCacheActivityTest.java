/*
 * Robolectric test that the cache clean-up screen removes only the data whose boxes stay ticked.
 * With the image box cleared, a stored item and its cached page must go and the cached thumbnail
 * must stay, followed by a success toast and an unread-modified broadcast.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {

	@Test
	public void cleanUpDeletesOnlyTheTickedData() throws Exception {
		// An item plus a cached page under its uid give the clean-up something to delete, next to
		// the image it must keep.
		long itemId = item(sub("feed/a", "A", false), "i1", 1);
		File image = new File(ReaderAPI.CACHE_IMAGE_PATH, "thumb.png");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		File page = new File(Environment.getExternalStorageDirectory(), ReaderHelper.PATH_CACHED_ITEM + "i1/content.html");
		page.getParentFile().mkdirs();
		assertTrue(page.createNewFile());

		ClearCacheActivity activity = Robolectric.setupActivity(ClearCacheActivity.class);
		((CheckBox) activity.findViewById(R.id.clear_images)).setChecked(false);
		activity.findViewById(R.id.clear_button).performClick();
		// The clean-up completes asynchronously and the activity finishes when it is done, so
		// every check below waits for that.
		waitFor(activity::isFinishing);

		assertNull(Item.getItemById(activity, itemId, false));
		assertFalse(page.exists());
		assertTrue(image.exists());
		assertEquals(activity.getText(R.string.msg_clean_up_success), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Only the latest broadcast is checked, and it must be the unread-modified action.
		assertEquals(ReaderHelper.ACTION_UNREAD_MODIFIED, sent.get(sent.size() - 1).getAction());
	}
}
