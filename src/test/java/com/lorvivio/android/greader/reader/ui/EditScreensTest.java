/*
 * Robolectric tests of the screens that edit a subscription, a tag, a subscription's folders and
 * an item's labels. Each result is checked both in the local provider and in the account held by
 * the server that the Service rule runs. Saves reach the server asynchronously, so the tests wait
 * on server state with waitFor before reading local rows. Labels are toggled by name with
 * TestHelper's check, and whileLoading with an unread-modified broadcast starts a second list load
 * during the first. The last test stops the server to see how a failed save is handled.
 */
package com.lorvivio.android.greader.reader.ui;

import static com.lorvivio.android.greader.reader.TestHelper.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;

/**
 * The edit screens, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

	/**
	 * The rule starts the server and its account for each test; the tests read it back through
	 * service.account().
	 */
	@Rule
	public final Service service = new Service(true);
	private Subscription tech;

	@Before
	public void setUp() throws Exception {
		// TECH is a feed uid from TestHelper. Looking it up gives the local row id that the
		// screens take as their subId extra.
		tech = Subscription.getSubBy(context(), "uid", TECH, false);
	}

	/**
	 * Broadcasts the unread-modified action by its literal name; the tests send it while a label
	 * list is loading.
	 */
	private static void tagsChanged() {
		context().sendBroadcast(new Intent("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED"));
	}

	@Test
	public void subEditSavesLocallyAndRenamesOnTheService() {
		SubEditActivity activity = start(SubEditActivity.class, "subId", tech.id);
		((EditText) activity.findViewById(R.id.name)).setText("Tech Weekly");
		((CheckBox) activity.findViewById(R.id.hide)).setChecked(true);
		((Spinner) activity.findViewById(R.id.offline_spinner)).setSelection(3);
		activity.findViewById(R.id.ok_button).performClick();
		// The title on the server changes only after the asynchronous rename, so it is awaited
		// before the local row is read.
		waitFor(() -> "Tech Weekly".equals(service.account().subs.get(TECH).title));
		Subscription saved = Subscription.getSubById(context(), tech.id, false);
		assertTrue(saved.hidden);
		// Spinner position 3 is stored as offlineContent 2, so the saved value is not the position
		// itself.
		assertEquals(2, saved.offlineContent);
		assertTrue(activity.isFinishing());

		// An id with no subscription makes the screen finish at once and report sub_not_found in a
		// toast.
		activity = start(SubEditActivity.class, "subId", 999L);
		assertTrue(activity.isFinishing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getText(R.string.sub_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tagEditRenamesThenDeletesOnTheService() {
		// The item filter is pointed at the Audio tag beforehand, so renaming Tech must leave the
		// filter's label at Audio.
		ReaderHelper.itemFilter.tag = Tag.getTagByUid(context(), "user/-/label/Audio", false);
		TagEditActivity activity = start(TagEditActivity.class, "tagUid", "user/-/label/Tech");
		((EditText) activity.findViewById(R.id.name)).setText("Gadgets");
		((CheckBox) activity.findViewById(R.id.sync_excluded)).setChecked(true);
		activity.findViewById(R.id.ok_button).performClick();
		// The rename shows on the server as the new label on the Tech subscription, while the
		// local tag under the new uid appears separately, hence the two waits.
		waitFor(() -> service.account().subs.get(TECH).labels.contains("Gadgets"));
		waitFor(() -> Tag.getTagByUid(context(), "user/-/label/Gadgets", false) != null);
		assertTrue(Tag.getTagByUid(context(), "user/-/label/Gadgets", false).syncExcluded);
		assertEquals("Audio", ReaderHelper.itemFilter.tag.label);

		activity = start(TagEditActivity.class, "tagUid", "user/-/label/Gadgets");
		activity.findViewById(R.id.delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> service.account().subs.get(TECH).labels.isEmpty());
		assertNull(Tag.getTagByUid(context(), "user/-/label/Gadgets", false));

		// A state tag such as starred cannot be renamed or deleted: its name field is disabled and
		// the delete button is gone.
		activity = start(TagEditActivity.class, "tagUid", "user/-/state/com.google/starred");
		assertFalse(activity.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.delete_button).getVisibility());
	}

	@Test
	public void changeFolderMovesTheSubscriptionAndMakesNewFolders() {
		ChangeFolderActivity activity = start(ChangeFolderActivity.class, "subId", tech.id);
		waitFor(() -> activity.getListAdapter() != null);
		whileLoading(activity.getListView(), EditScreensTest::tagsChanged);
		check(activity.getListView(), "Tech", false);
		check(activity.getListView(), "Audio", true);
		// The saved set must be exactly Audio, so unchecking Tech removes that label on the
		// server.
		activity.findViewById(R.id.done_button).performClick();
		waitFor(activity::isFinishing);
		assertEquals(new HashSet<String>(Arrays.asList("Audio")), service.account().subs.get(TECH).labels);

		ChangeFolderActivity again = start(ChangeFolderActivity.class, "subId", tech.id);
		again.findViewById(R.id.add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.label)).setText("   ");
		// A label of spaces only is submitted first, and the same dialog reference is reused for
		// the second entry. The final set of Audio and Fresh shows that the blank entry created
		// nothing.
		dialog.findViewById(R.id.ok_button).performClick();
		again.findViewById(R.id.add).performClick();
		((EditText) dialog.findViewById(R.id.label)).setText("Fresh");
		dialog.findViewById(R.id.ok_button).performClick();
		waitFor(() -> ReaderManager.getTagsBySubId(context(), tech.id).contains("user/-/label/Fresh"));
		assertEquals(new HashSet<String>(Arrays.asList("Audio", "Fresh")), service.account().subs.get(TECH).labels);
	}

	@Test
	public void editTagChangesTheLabelsOfAnItem() {
		long n1 = itemId("Rain in the north");
		EditTagActivity activity = start(EditTagActivity.class, "itemId", n1);
		waitFor(() -> activity.getListAdapter() != null);
		whileLoading(activity.getListView(), EditScreensTest::tagsChanged);
		check(activity.getListView(), "Later", false);
		check(activity.getListView(), "Tech", true);
		activity.findViewById(R.id.done_button).performClick();
		waitFor(activity::isFinishing);
		ReaderServer.Account a = service.account();
		waitFor(() -> a.itemLabels.values().stream().anyMatch(l -> l.contains("Tech")));
		assertFalse(a.itemLabels.values().stream().anyMatch(l -> l.contains("Later")));

		EditTagActivity offline = start(EditTagActivity.class, "itemId", n1);
		waitFor(() -> offline.getListAdapter() != null);
		// The server is stopped once the list has loaded, so the save below fails.
		service.server.stop();
		check(offline.getListView(), "Later", true);
		// Resetting first makes the wait below see only a toast raised by this save; the screen
		// must then stay open.
		ShadowToast.reset();
		offline.findViewById(R.id.done_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(offline.isFinishing());
	}
}
