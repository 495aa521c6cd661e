/*
 * Shows the current article list as a grid of titles with optional thumbnails, loaded through a
 * LoaderManager loader built from the shared ReaderHelper.itemFilter. A broadcast receiver
 * registered in onCreate reloads the list when any of three actions arrives, but refresh only
 * restarts the loader while isInFront is true, which onResume sets and onPause clears.
 * onLoadFinished swaps the cursor into ItemsAdapter and switches between the grid and an empty
 * message. Context menu actions mark, star, tag, send, save or unsave articles, and the "until"
 * variants run AsyncTasks that walk a fresh cursor from the first row up to the chosen article.
 * The scrollToTop flag is raised by the receiver and the marking code, and the next onLoadFinished
 * uses it once.
 */
package com.lorvivio.android.greader.reader.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.util.ItemViewHolder;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UIUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.view.RemoteImageView;

import java.io.File;
import java.util.HashSet;

public class ItemGridFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Menu item ids that onCreateContextMenu adds and onContextItemSelected switches on, so each
     * value must stay distinct.
     */
    static final int CONTEXT_SEND_TO = 1;
    static final int CONTEXT_KEEP_UNREAD = 4;
    static final int CONTEXT_MARK_READ_UNTIL = 5;
    static final int CONTEXT_SAVE_PAGE = 6;
    static final int CONTEXT_SAVE_PAGES_UNTIL = 7;
    static final int CONTEXT_UNSAVE_PAGE = 8;
    static final int CONTEXT_UNSAVE_PAGES_UNTIL = 9;
    static final int CONTEXT_TOGGLE_STAR = 11;
    static final int CONTEXT_EDIT_TAG = 15;

    private GridView mGridView;
    private View emptyView;
    private ProgressBar loadingBar;
    private TextView emptyMessage;

    private ItemsAdapter mAdapter;

    /**
     * Gates refresh, so broadcasts that arrive while the fragment is paused do not restart the
     * loader; onResume reloads anyway.
     */
    public boolean isInFront = true;

    /**
     * Display settings read once in onCreate; the ItemsAdapter constructor reads the two thumbnail
     * fields, so onCreate must have run before onActivityCreated builds the adapter.
     */
    private boolean showRichArticleList;

    private boolean showRichArticleThumbnail;

    private int displayRichArticleThumbnail;

    /**
     * Text size for titles after the device adjustment in onCreate, applied to every row in
     * bindView.
     */
    private int fontSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
        filter.addAction("com.lorvivio.android.greader.reader.action.REFRESH_ITEM_LIST");
        filter.addAction("com.lorvivio.android.greader.reader.action.ACTION_DOWNLOADING_UPDATED");
        getActivity().registerReceiver(refreshReceiver, filter);

        showRichArticleList = Prefs.isShowRichArticleList(getActivity());
        displayRichArticleThumbnail = Prefs.getShowRichThumbnail(getActivity());
        showRichArticleThumbnail = displayRichArticleThumbnail > 0;
        fontSize = Prefs.getItemListFontSize(getActivity());

        // The stored font size is reduced by device type, for example a stored 18 becomes 15 on a
        // Honeycomb tablet and 13 elsewhere.
        if (UIUtils.isHoneycombTablet(getActivity())) {
            fontSize -= 3;
        } else {
            fontSize -= 5;
        }
    }

    /**
     * Any of the three registered actions triggers a reload, but only REFRESH_ITEM_LIST also asks
     * the next finished load to scroll back to the top.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvivio.android.greader.reader.action.REFRESH_ITEM_LIST"))
                scrollToTop = true;

            refresh();
        }
    };

    /**
     * One-shot request, consumed and cleared by the next onLoadFinished.
     */
    boolean scrollToTop = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_grid_fragment, container, false);

        emptyView = v.findViewById(R.id.empty);
        loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        emptyMessage = (TextView) v.findViewById(R.id.empty_message);

        mGridView = (GridView) v.findViewById(R.id.grid);
        mGridView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        registerForContextMenu(mGridView);

        mAdapter = new ItemsAdapter(getActivity(), null);
        mGridView.setAdapter(mAdapter);

        // readingTime lives on the shared filter, so it is restored from the saved bundle when one
        // exists (falling back to the current time if the key is absent) and set to now on a fresh
        // start.
        if (savedInstanceState != null) {
            ReaderHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime", System.currentTimeMillis());
        } else {
            ReaderHelper.itemFilter.readingTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        long itemId = ((ItemViewHolder) v.getTag()).itemId;
        if (itemId > 0) {
            final Cursor csr = mAdapter.getCursor();
            final Uri itemUri = Item.buildSessionUri(String.valueOf(itemId));
            // The intent carries the article id and the adapter cursor's current position, and it
            // is handed to the host's openActivityOrFragment, so the host must be a BaseActivity
            // or the cast fails.
            final Intent intent = new Intent(Intent.ACTION_VIEW, itemUri);
            intent.putExtra("itemId", itemId);
            intent.putExtra("cursorPosition", csr.getPosition());
            ((BaseActivity) getActivity()).openActivityOrFragment(intent);
        }
    }

    /**
     * restartLoader with id 0 drops the previous load and calls onCreateLoader again, so changes
     * to ReaderHelper.itemFilter take effect on the next reload.
     */
    public void refresh() {
        if (isInFront)
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns no loader when the fragment is detached from its activity.
        return (getActivity() == null) ? null : ReaderManager.getItemLoader(getActivity(), ReaderHelper.itemFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        // Results that arrive after detaching, or a null cursor, are ignored and the current views
        // are left as they are.
        if (getActivity() == null || csr == null) {
            return;
        }

        mAdapter.swapCursor(csr);

        int count = csr.getCount();

        loadingBar.setVisibility(View.GONE);
        // An empty result hides the grid, and the message depends on the filter, for example
        // msg_no_item_unread when only unread articles are requested.
        if (count == 0) {
            mGridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            if (ReaderHelper.itemFilter.unread)
                emptyMessage.setText(getText(R.string.msg_no_item_unread));
            else
                emptyMessage.setText(getText(R.string.msg_no_item));
        } else {
            mGridView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (scrollToTop) {
            try {
                mGridView.smoothScrollToPosition(0);
            } catch (NoSuchMethodError e) {
                // older platforms lack smoothScrollToPosition(int)
            }
            // Cleared after one use, so later reloads keep the user's scroll position.
            scrollToTop = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader releases its data.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Item item = Item.getItemById(getActivity(), info.id, false);
        if (item != null) {
            menu.add(0, CONTEXT_KEEP_UNREAD, 0, getText(R.string.menu_keep_unread));
            menu.add(0, CONTEXT_MARK_READ_UNTIL, 0, getText(R.string.menu_mark_read_until));

            menu.add(0, CONTEXT_SEND_TO, 0, getText(R.string.txt_send_to));
            // The single save or unsave choice follows the article's own cached flag, while the
            // "until" choice below follows the filter's cached flag instead.
            if (item.cached) {
                menu.add(0, CONTEXT_UNSAVE_PAGE, 0, getText(R.string.menu_unsave_page));
            } else {
                menu.add(0, CONTEXT_SAVE_PAGE, 0, getText(R.string.menu_save_page));
            }

            if (ReaderHelper.itemFilter.cached) {
                menu.add(0, CONTEXT_UNSAVE_PAGES_UNTIL, 0, getText(R.string.menu_unsave_pages_until));
            } else {
                menu.add(0, CONTEXT_SAVE_PAGES_UNTIL, 0, getText(R.string.menu_save_pages_until));
            }

            // Both labels share CONTEXT_TOGGLE_STAR, and toggleItemStar reads the current star
            // state to decide which way to switch.
            if (item.starred)
                menu.add(0, CONTEXT_TOGGLE_STAR, 0, getText(R.string.menu_remove_star));
            else
                menu.add(0, CONTEXT_TOGGLE_STAR, 0, getText(R.string.menu_add_star));

            menu.add(0, CONTEXT_EDIT_TAG, 0, getText(R.string.menu_tag));
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final long itemId = info.id;
        final Item item = new Item((Cursor) mAdapter.getItem(info.position));

        switch (menuItem.getItemId()) {
            case CONTEXT_MARK_READ_UNTIL:
                markReadUntil(itemId);
                return true;
            case CONTEXT_SAVE_PAGES_UNTIL:
                savePageUntil(itemId);
                return true;
            case CONTEXT_UNSAVE_PAGES_UNTIL:
                unsavePageUntil(itemId);
                return true;
            case CONTEXT_EDIT_TAG:
                Intent intent = new Intent(getActivity(), EditTagActivity.class);
                intent.putExtra("itemId", itemId);
                // Request code 6 is used for the tag editor.
                startActivityForResult(intent, 6);
                return true;
            case CONTEXT_KEEP_UNREAD:
                keepUnread(new long[] {itemId});
                return true;
            case CONTEXT_TOGGLE_STAR:
                toggleItemStar(item);
                return true;
            case CONTEXT_SEND_TO:
                ReaderHelper.sendTo(getActivity(), item);
                return true;
            case CONTEXT_SAVE_PAGE: {
                ReaderHelper.savePage(getActivity(), String.valueOf(itemId));
                return true;
            }
            // Unsaving deletes files right away, so the list is reloaded here to update the cached
            // icon; saving a single page does not reload it.
            case CONTEXT_UNSAVE_PAGE:
                unsavePage(itemId);
                refresh();
                return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Hands the ids to ReaderManager's markAsReadTask, with both trailing flags set to true.
     */
    public void keepUnread(long[] ids) {
        ReaderManager.newInstance(getActivity()).markAsReadTask(null, ids, true, true);
    }

    /**
     * Sets the star to the opposite of the starred value that was read from the cursor when the
     * menu was used.
     */
    private void toggleItemStar(Item item) {
        if (item != null) {
            ReaderManager readerManager = ReaderManager.newInstance(getActivity());

            if (item.starred) {
                readerManager.editItemStar(item, false);
            } else {
                readerManager.editItemStar(item, true);
            }
        }
    }

    private void unsavePage(long itemId) {
        final Item item = Item.getItemById(getActivity(), itemId, false);
        unsavePage(item);
    }

    /**
     * Does nothing for a missing or uncached article; otherwise it deletes gReader/cache/<uid> on
     * external storage when present, then clears the cached flag through ReaderManager, and any
     * error is shown as a toast.
     */
    private void unsavePage(Item item) {
        if (item != null && item.cached) {
            try {

                String relativePath = "gReader/cache/" + item.uid;
                File folder = new File(Environment.getExternalStorageDirectory(), relativePath);
                if (folder.exists()) {
                    IOUtilities.deleteDirectory(folder);
                }

                ReaderManager readerManager = ReaderManager.newInstance(getActivity());
                readerManager.editAsCached(item.id, 0, false);

            } catch (Exception e) {
                ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Queries a fresh cursor with the current filter rather than using the adapter's cursor, and
     * collects unread rows from the first one until the row whose id matches the adapter's last
     * row.
     */
    public void markReadVisible() {
        Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
        try {

            // readingTime on the shared filter is reset to -1, and scrolling to the top is
            // requested only when the filter shows unread articles.
            ReaderHelper.itemFilter.readingTime = -1;
            if (ReaderHelper.itemFilter.unread) {
                scrollToTop = true;
            }

            int countReaded = 0;

            // collect unread items up to the last one shown in the grid
            long lastVisible = mAdapter.getItemId(mAdapter.getCount() - 1);

            HashSet<Long> readItemIds = new HashSet<Long>();
            long itemId;
            int status;
            if (cursor.moveToFirst()) {
                final int _ID = cursor.getColumnIndex("_id");
                final int READ = cursor.getColumnIndex("read");

                do {
                    itemId = cursor.getLong(_ID);

                    status = cursor.getInt(READ);

                    if (status == 0) {
                        readItemIds.add(itemId);
                        countReaded++;
                    }

                } while (cursor.moveToNext() && itemId != lastVisible);
            }

            // The set is copied into an array for markAsRead, and a failure there is shown as a
            // toast rather than ending the unread count update.
            if (readItemIds.size() != 0) {
                final long[] ids = new long[readItemIds.size()];
                int i = 0;
                for (long id : readItemIds) {
                    ids[i++] = id;
                }
                try {
                    ReaderManager readerManager = ReaderManager.newInstance(getActivity());
                    readerManager.markAsRead(ids, null, false, true);
                } catch (Exception e) {
                    ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                }
            }

            // do update unread count
            ReaderHelper.itemFilter.refreshUnreadCount(getActivity(), countReaded);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can only run once.
     */
    public void markReadUntil(long untilId) {
        new MarkReadUntilTask().execute(untilId);
    }

    public void savePageUntil(long untilId) {
        new SavePageUntilTask().execute(untilId);
    }

    public void unsavePageUntil(long untilId) {
        new UnsavePageUntilTask().execute(untilId);
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // saveReadingTime is applied to the outgoing bundle, and the bundle it returns is the one
        // passed to the superclass.
        super.onSaveInstanceState(ReaderHelper.itemFilter.saveReadingTime(outState));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcast-driven reloads are skipped from here until the next onResume.
        isInFront = false;
    }

    @Override
    public void onDestroy() {
        // Closes the adapter's current cursor if it is still open.
        getActivity().unregisterReceiver(refreshReceiver);

        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed())
            mAdapter.getCursor().close();

        super.onDestroy();
    }

    /**
     * Binds item_grid_row views to the item cursor and registers a content observer through
     * FLAG_REGISTER_CONTENT_OBSERVER.
     */
    private class ItemsAdapter extends ResourceCursorAdapter {

        /**
         * Fixed when the adapter is created and passed to every thumbnail load.
         */
        public boolean onConnection;

        private ItemsAdapter(Context c, Cursor csr) {
            super(c, R.layout.item_grid_row, csr, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            // For example, with thumbnail mode 2 and connection type 1 this is false, with mode 1
            // and type 1 it is true, and with type 0 or thumbnails turned off it is always false.
            final int connType = Utils.getConnectionType(c);
            onConnection = true;
            // thumbnail mode 2 loads remote images only on connection type 2
            if (!showRichArticleThumbnail || connType == 0
                    || (displayRichArticleThumbnail == 2 && connType != 2)) {
                onConnection = false;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Each view gets one holder when it is created, and bindView reuses it when the view
            // is recycled.
            final View view = super.newView(context, cursor, parent);
            ItemViewHolder vHolder = new ItemViewHolder();
            view.setTag(vHolder);

            return view;
        }

        @Override
        public void bindView(View v, Context c, Cursor csr) {
            final Item item = new Item(csr);

            ItemViewHolder vHolder = (ItemViewHolder) v.getTag();
            // The id is rewritten on every bind because views are recycled across rows, and
            // onItemClick reads it back.
            vHolder.itemId = item.id;

            v.findViewById(R.id.icon_starred).setVisibility(item.starred ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.icon_cached).setVisibility(item.cached ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.icon_podcast).setVisibility(item.hasMedia() ? View.VISIBLE : View.GONE);

            vHolder.text = (TextView) v.findViewById(R.id.title);
            vHolder.text.setText(item.title);
            // Read titles are drawn light gray and unread titles white.
            vHolder.text.setTextColor(item.read ? Color.LTGRAY : Color.WHITE);
            vHolder.text.setTextSize(fontSize);

            vHolder.thumbnail = (RemoteImageView) v.findViewById(R.id.thumb);
            // The thumbnail is hidden first so a recycled view does not keep an earlier row's
            // image, and it loads only if the rich list is on, the article has an image,
            // thumbnails are enabled and no sync is running.
            vHolder.thumbnail.setVisibility(View.GONE);
            if (showRichArticleList) {
                if (item.hasImage()) {
                    if (showRichArticleThumbnail) {
                        if (!ReaderHelper.isSyncing) {
                            vHolder.thumbnail.mUseAnimation = true;
                            vHolder.thumbnail.loadImage(item.media, ReaderAPI.CACHE_IMAGE_PATH, onConnection);
                        }
                    }
                }
            }

        }
    }

    /**
     * Works like markReadVisible off the main thread, but stops at the id passed to execute
     * instead of the adapter's last row; it returns early if the fragment has been detached.
     */
    private class MarkReadUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... args) {
            if (getActivity() == null) {
                return null;
            }
            Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
            try {

                ReaderHelper.itemFilter.readingTime = -1;
                if (ReaderHelper.itemFilter.unread) {
                    scrollToTop = true;
                }

                int countReaded = 0;

                // collect unread items up to the given item
                long lastVisible = args[0];

                HashSet<Long> readItemIds = new HashSet<Long>();
                long itemId;
                int status;
                if (cursor.moveToFirst()) {
                    final int _ID = cursor.getColumnIndex("_id");
                    final int READ = cursor.getColumnIndex("read");

                    do {
                        itemId = cursor.getLong(_ID);

                        status = cursor.getInt(READ);

                        if (status == 0) {
                            readItemIds.add(itemId);
                            countReaded++;
                        }

                    } while (cursor.moveToNext() && itemId != lastVisible);
                }

                if (readItemIds.size() != 0) {
                    final long[] ids = new long[readItemIds.size()];
                    int i = 0;
                    for (long id : readItemIds) {
                        ids[i++] = id;
                    }
                    try {
                        ReaderManager readerManager = ReaderManager.newInstance(getActivity());
                        readerManager.markAsRead(ids, null, false, true);
                    } catch (Exception e) {
                        ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                    }
                }

                // do update unread count
                ReaderHelper.itemFilter.refreshUnreadCount(getActivity(), countReaded);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }
    }

    /**
     * Joins the ids of every row up to and including the given one with "&", for example rows 7,
     * 9, 12 with id 9 give "7&9".
     */
    private class SavePageUntilTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... args) {
            if (getActivity() == null) {
                return null;
            }
            StringBuilder result = null;
            Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
            try {

                long lastVisible = args[0];
                long itemId;
                if (cursor.moveToFirst()) {
                    final int _ID = cursor.getColumnIndex("_id");
                    do {
                        itemId = cursor.getLong(_ID);
                        if (result == null)
                            result = new StringBuilder(String.valueOf(itemId));
                        else
                            result.append("&").append(itemId);
                    } while (cursor.moveToNext() && itemId != lastVisible);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // On any error the partial list is dropped, so nothing is saved.
                result = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return result == null ? null : result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Saving uses the same ReaderHelper.savePage call as a single page, back on the main
            // thread, and is skipped for an empty result or a detached fragment.
            if (result != null && result.length() != 0 && getActivity() != null)
                ReaderHelper.savePage(getActivity(), result);
        }
    }

    /**
     * Calls unsavePage for every row up to and including the given id; uncached rows are skipped
     * inside unsavePage.
     */
    private class UnsavePageUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... args) {
            if (getActivity() == null) {
                return null;
            }
            Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
            try {

                long lastVisible = args[0];
                long itemId;
                if (cursor.moveToFirst()) {
                    final int _ID = cursor.getColumnIndex("_id");
                    do {
                        itemId = cursor.getLong(_ID);
                        unsavePage(itemId);
                    } while (cursor.moveToNext() && itemId != lastVisible);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (getActivity() != null) {
                // Reloads the list after all deletions finish so the cached icons are updated.
                refresh();
            }
        }
    }

}
