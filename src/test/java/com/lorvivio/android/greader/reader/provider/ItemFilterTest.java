/*
 * Exercises ReaderHelper.ItemFilter through ReaderManager.getItemCursor on a small fixed set of
 * rows. setUp inserts three subscriptions, one hidden, and a folder F holding B. It also inserts a
 * label L on item b1 and five items with updated times from 100 to 500. Each test changes fields
 * of the fresh filter f and compares the uid order the cursor returns.
 */
package com.lorvivio.android.greader.reader.provider;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.ReaderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The item filter the item lists and readers rest on, through ReaderManager.getItemCursor.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemFilterTest {

	private ReaderHelper.ItemFilter f;
	private long subA;

	@Before
	public void setUp() {
		subA = sub("feed/a", "A", false);
		long subB = sub("feed/b", "B", false);
		// Its only item, h1, is the newest (500), so its absence from every result shows that
		// hidden subscriptions are left out.
		long hidden = sub("feed/h", "H", true);
		tag("user/-/label/F", "F", Tag.TYPE_FOLDER);
		tag("user/-/label/L", "L", Tag.TYPE_LABEL);
		link("user/-/label/F", subB);
		// a1 was read at 5000 and b2 at 500; the readingTime test depends on that gap.
		item(subA, "a1", 100, "read", 1, "read_time", 5000);
		item(subA, "a2", 300, "starred", 1, "content", "about kittens");
		long b1 = item(subB, "b1", 200, "cached", 1, "media", "http://x/p.mp3", "media_type", "audio/mpeg");
		item(subB, "b2", 400, "read", 1, "read_time", 500, "media", "http://x/i.png", "media_type", "image/png");
		item(hidden, "h1", 500);
		// Label L is attached to b1 directly through item2tag, not through a subscription.
		db().execSQL("INSERT INTO item2tag VALUES (?, 'user/-/label/L')", new Object[] { b1 });
		f = new ReaderHelper.ItemFilter();
	}

	/**
	 * Reads the cursor to its end and keeps each row's uid in cursor order.
	 */
	private List<String> uids() {
		List<String> uids = new ArrayList<String>();
		Cursor c = ReaderManager.getItemCursor(context(), f);
		while (c.moveToNext())
			uids.add(new Item(c).uid);
		c.close();
		return uids;
	}

	@Test
	public void allLeavesOutHiddenSubscriptionsNewestFirst() {
		assertEquals(Arrays.asList("b2", "a2", "b1", "a1"), uids());
		// Sort type 2 reverses the order to oldest first.
		Prefs.setItemSortType(context(), 2);
		assertEquals(Arrays.asList("a1", "b1", "a2", "b2"), uids());
	}

	@Test
	public void unreadOnlyKeepsWhatWasReadSinceReadingStarted() {
		f.unread = true;
		// Only the unread a2 and b1 remain, newest first.
		assertEquals(Arrays.asList("a2", "b1"), uids());
		// With readingTime 1000, a1 (read at 5000) counts as read after reading started and comes
		// back, while b2 (read at 500) stays out. a1 sorts last because its updated time is 100.
		f.readingTime = 1000;
		assertEquals(Arrays.asList("a2", "b1", "a1"), uids());
	}

	@Test
	public void bySubscriptionFolderLabelAndStarred() {
		f.sub = Subscription.getSubById(context(), subA, false);
		assertEquals(Arrays.asList("a2", "a1"), uids());
		f.sub = null;
		// F matches through its subscription link, so both of B's items come back.
		f.tag = Tag.getTagByUid(context(), "user/-/label/F", false);
		assertEquals(Arrays.asList("b2", "b1"), uids());
		f.tag = Tag.getTagByUid(context(), "user/-/label/L", false);
		assertEquals(Arrays.asList("b1"), uids());
		// A starred tag needs no uid: its type alone selects the starred item a2.
		f.tag = new Tag();
		f.tag.type = Tag.TYPE_STARRED;
		assertEquals(Arrays.asList("a2"), uids());
	}

	@Test
	public void savedPagesPodcastsAndSearch() {
		f.cached = true;
		assertEquals(Arrays.asList("b1"), uids());
		f.cached = false;
		f.podcast = true;
		assertEquals(Arrays.asList("b1"), uids());
		f.podcast = false;
		f.query = "KITTEN";
		assertEquals(Arrays.asList("a2"), uids());
		// Titles equal the uids here, so "1" finds b1 and a1. "KITTEN" found a2 through the
		// content "about kittens", so the match ignores case.
		f.query = "1";
		assertEquals(Arrays.asList("b1", "a1"), uids());
	}
}
