/*
 * Shows the articles matching the shared filter in ReaderHelper.itemFilter as a list, and lets the
 * user act on them. A loader queries ReaderManager with that filter, and onLoadFinished swaps the
 * cursor into ItemsAdapter, which builds each row with status icons, source title, snippet,
 * optional thumbnail and a day separator. Broadcasts and user actions call refresh(), which
 * restarts the loader only while isInFront is set; onResume sets it and onPause clears it.
 * Context-menu entries and optional fling gestures forward to ReaderManager and ReaderHelper. The
 * "until" actions open a fresh cursor and walk it from the first row through the chosen id in
 * background tasks.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.util.ItemViewHolder;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UIUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.view.RemoteImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class ItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Gates refresh(): set true in onResume and false in onPause, so broadcasts that arrive while
     * the fragment is hidden don't restart the loader.
     */
    public boolean isInFront = true;
    protected ProgressDialog mBusy;
    private ItemsAdapter mAdapter;
    /**
     * Reloads on every registered action; only REFRESH_ITEM_LIST also asks onLoadFinished to jump
     * to the first row.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvivio.android.greader.reader.action.REFRESH_ITEM_LIST")) {
                scrollToTop = true;
            }
            refresh();
        }
    };
    /**
     * Source titles keyed by subscription id, so bindView doesn't query once per row. Being a
     * WeakHashMap, entries can disappear once a key object is no longer referenced, and the title
     * is then simply looked up again.
     */
    private WeakHashMap<Long, String> cachedSubTitles = new WeakHashMap<Long, String>(10);
    /**
     * Set at the start of every fling, even one rejected as too vertical, so the list click that
     * follows is swallowed. A single tap-up or any scroll state change clears it.
     */
    private boolean onFling = false;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    /**
     * Gesture thresholds in MotionEvent pixels; the velocity is in pixels per second as reported
     * by GestureDetector.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * One-shot request, consumed by onLoadFinished, to select row 0 after the next load.
     */
    boolean scrollToTop = false;

    /**
     * Thumbnail mode from preferences: 0 turns thumbnails off, and the adapter treats 2 as loading
     * them only on a connection of type 2.
     */
    private int displayRichArticleThumbnail;
    private boolean showRichArticleSnippet;
    private boolean showRichArticleThumbnail;

    private ProgressBar loadingBar;
    private TextView emptyMessage;
    /**
     * First visible row and its pixel offset, captured in onPause/onSaveInstanceState and
     * reapplied in onResume.
     */
    private int scrollIndex = 0;
    private int scrollTop = 0;

    private int fontSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives for the fragment's
        // whole lifetime, not just while it is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvivio.android.greader.reader.action.UNREAD_MODIFIED");
        filter.addAction("com.lorvivio.android.greader.reader.action.REFRESH_ITEM_LIST");
        filter.addAction("com.lorvivio.android.greader.reader.action.ACTION_DOWNLOADING_UPDATED");
        getActivity().registerReceiver(refreshReceiver, filter);

        showRichArticleSnippet = Prefs.isShowRichSnippet(getActivity());
        displayRichArticleThumbnail = Prefs.getShowRichThumbnail(getActivity());
        showRichArticleThumbnail = displayRichArticleThumbnail > 0;
        fontSize = Prefs.getItemListFontSize(getActivity());

        // Honeycomb tablets get the list text three points larger than the preference value.
        if (UIUtils.isHoneycombTablet(getActivity()))
            fontSize += 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_list_fragment, container, false);
        loadingBar = (ProgressBar) v.findViewById(R.id.loading);
        emptyMessage = (TextView) v.findViewById(R.id.empty_message);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        registerForContextMenu(getListView());

        mAdapter = new ItemsAdapter(getActivity(), null);
        setListAdapter(mAdapter);

        // Gestures are wired only if the swipe preference is on when the activity is created;
        // turning it on later takes effect after recreation.
        if (Prefs.isItemListSwipeAction(getActivity()))
            initGesture();

        // readingTime is restored from the saved bundle, defaulting to now, so a recreated list
        // keeps the same reading session as before rotation.
        if (savedInstanceState != null) {
            ReaderHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime", System.currentTimeMillis());
            scrollIndex = savedInstanceState.getInt("scrollIndex", 0);
            scrollTop = savedInstanceState.getInt("scrollTop", 0);
        } else {
            ReaderHelper.itemFilter.readingTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A fling also produces a click on the row under the finger; this consumes that click so a
        // swipe doesn't open the article.
        if (onFling) {
            onFling = false;
            return;
        }

        // The id comes from the holder filled in bindView. Ids of 0 or less are ignored.
        ItemViewHolder h = (ItemViewHolder) v.getTag();
        long itemId = h.itemId;

        if (itemId > 0) {
            Cursor cursor = mAdapter.getCursor();
            Uri uri = Item.buildSessionUri(String.valueOf(itemId));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("itemId", itemId);
            // Passes the adapter cursor's position as it stands at click time.
            intent.putExtra("cursorPosition", cursor.getPosition());
            ((BaseActivity) getActivity()).openActivityOrFragment(intent);

            getListView().setItemChecked(position, true);
        }
    }

    private String getCachedSubTitle(long subId) {
        String title = cachedSubTitles.get(subId);
        // No lookup once detached, because the manager needs an activity context. A null result is
        // cached as null, which makes the next call query again.
        if (title == null && getActivity() != null) {
            ReaderManager manager = ReaderManager.newInstance(getActivity());

            title = manager.getSubTitleById(subId);
            cachedSubTitles.put(subId, title);
        }
        // Callers get "" rather than null; bindView then shows the sharer name instead.
        if (title == null) title = "";

        return title;
    }

    /**
     * restartLoader with id 0 discards the running query and re-queries with the current filter,
     * so filter changes take effect on refresh.
     */
    public void refresh() {
        if (isInFront)
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Returns no loader when detached; onLoadFinished also guards against a null cursor.
        if (getActivity() == null) return null;

        return ReaderManager.getItemLoader(getActivity(), ReaderHelper.itemFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> tagLoader, Cursor c) {
        if (getActivity() == null || c == null) return;

        // swapCursor leaves the old cursor open; the loader owns and closes it.
        mAdapter.swapCursor(c);

        int count = c.getCount();
        loadingBar.setVisibility(View.GONE);
        // Only the text is set here; the empty view's visibility is left to the list/layout.
        if (count == 0) {
            if (ReaderHelper.itemFilter.unread)
                emptyMessage.setText(getText(R.string.msg_no_item_unread));
            else
                emptyMessage.setText(getText(R.string.msg_no_item));
        }
        // scrollToTop wins over a stored filter position, and each flag is cleared after use so a
        // later reload doesn't jump again.
        if (scrollToTop) {
            getListView().setSelection(0);
            scrollToTop = false;
        } else {
            if (ReaderHelper.itemFilter.updatePosition) {
                getListView().setSelection(ReaderHelper.itemFilter.position);
                ReaderHelper.itemFilter.updatePosition = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> tagLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Builds the menu only if the long-pressed row still exists in the provider; a vanished
        // item gets no entries.
        Item item = Item.getItemById(getActivity(), info.id, false);
        if (item != null) {
            menu.add(0, ItemGridFragment.CONTEXT_KEEP_UNREAD, 0, getText(R.string.menu_keep_unread));
            menu.add(0, ItemGridFragment.CONTEXT_MARK_READ_UNTIL, 0, getText(R.string.menu_mark_read_until));

            menu.add(0, ItemGridFragment.CONTEXT_SEND_TO, 0, getText(R.string.txt_send_to));
            if (item.cached)
                menu.add(0, ItemGridFragment.CONTEXT_UNSAVE_PAGE, 0, getText(R.string.menu_unsave_page));
            else
                menu.add(0, ItemGridFragment.CONTEXT_SAVE_PAGE, 0, getText(R.string.menu_save_page));
            // When the list itself shows saved pages (filter.cached), the bulk entry removes saved
            // copies up to this row; otherwise it saves them.
            if (ReaderHelper.itemFilter.cached)
                menu.add(0, ItemGridFragment.CONTEXT_UNSAVE_PAGES_UNTIL, 0, getText(R.string.menu_unsave_pages_until));
            else
                menu.add(0, ItemGridFragment.CONTEXT_SAVE_PAGES_UNTIL, 0, getText(R.string.menu_save_pages_until));
            // both star entries share one id; the handler toggles the state
            if (item.starred)
                menu.add(0, ItemGridFragment.CONTEXT_TOGGLE_STAR, 0, getText(R.string.menu_remove_star));
            else
                menu.add(0, ItemGridFragment.CONTEXT_TOGGLE_STAR, 0, getText(R.string.menu_add_star));
            menu.add(0, ItemGridFragment.CONTEXT_EDIT_TAG, 0, getText(R.string.menu_tag));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        long itemId = info.id;
        // The Item is built from the adapter row at the menu's position, and only star toggling
        // and send-to use it; the other actions work from the row id.
        Item item = new Item((Cursor) mAdapter.getItem(info.position));
        switch (menuItem.getItemId()) {
            case ItemGridFragment.CONTEXT_KEEP_UNREAD:
                long[] ids = {itemId};
                keepUnread(ids);
                return true;
            case ItemGridFragment.CONTEXT_SAVE_PAGE:
                ReaderHelper.savePage(getActivity(), String.valueOf(itemId));
                return true;
            case ItemGridFragment.CONTEXT_SAVE_PAGES_UNTIL:
                savePageUntil(itemId);
                return true;
            case ItemGridFragment.CONTEXT_UNSAVE_PAGE:
                // Only single unsave refreshes right away. The bulk unsave refreshes in its
                // onPostExecute.
                unsavePage(itemId);
                refresh();
                return true;
            case ItemGridFragment.CONTEXT_UNSAVE_PAGES_UNTIL:
                unsavePageUntil(itemId);
                return true;
            case ItemGridFragment.CONTEXT_TOGGLE_STAR:
                toggleItemStar(item);
                return true;
            case ItemGridFragment.CONTEXT_EDIT_TAG:
                Intent i = new Intent(getActivity(), EditTagActivity.class);
                i.putExtra("itemId", itemId);
                // Request code 6 identifies the tag editor result.
                startActivityForResult(i, 6);
                return true;
            case ItemGridFragment.CONTEXT_MARK_READ_UNTIL:
                markReadUntil(itemId);
                return true;
            case ItemGridFragment.CONTEXT_SEND_TO:
                ReaderHelper.sendTo(getActivity(), item);
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    public void keepUnread(long[] ids) {
        ReaderManager manager = ReaderManager.newInstance(getActivity());
        // Passes the ids in the second array slot, the same slot toggleItemRead uses for an item
        // that is currently read.
        manager.markAsReadTask(null, ids, true, true);
    }

    private void toggleItemRead(com.lorvivio.android.greader.reader.provider.Item item) {
        if (item != null) {
            long[] ids = {item.id};
            ReaderManager manager = ReaderManager.newInstance(getActivity());
            // The array's slot picks the direction: an already-read item's id goes second, an
            // unread item's id goes first.
            if (item.read)
                manager.markAsReadTask(null, ids, false, true);
            else
                manager.markAsReadTask(ids, null, false, true);
        }
    }

    private void toggleItemStar(com.lorvivio.android.greader.reader.provider.Item item) {
        if (item != null) {
            ReaderManager manager = ReaderManager.newInstance(getActivity());
            // The star is set to the opposite of the Item's stored flag, which may lag behind the
            // database if the row changed since it was read.
            if (item.starred)
                manager.editItemStar(item, false);
            else
                manager.editItemStar(item, true);
        }
    }

    private void toggleItemSave(Item item) {
        if (item != null) {
            if (item.cached)
                unsavePage(item);
            else
                ReaderHelper.savePage(getActivity(), String.valueOf(item.id));
        }
    }

    private void unsavePage(long id) {
        Item item = Item.getItemById(getActivity(), id, false);
        unsavePage(item);
    }

    private void unsavePage(Item item) {
        if (item != null && item.cached) {
            try {
                // Saved pages live in gReader/cache/<uid> on external storage. The folder is
                // deleted before the provider flag is cleared, so a failed delete leaves the item
                // marked as saved.
                String folder = "gReader/cache/" + item.uid;
                File extDir = new File(Environment.getExternalStorageDirectory(), folder);
                if (extDir.exists())
                    IOUtilities.deleteDirectory(extDir);

                ReaderManager manager = ReaderManager.newInstance(getActivity());
                manager.editAsCached(item.id, 0, false);
            } catch (Exception e) {
                // Any failure, from file I/O or the provider, is reported as a toast instead of
                // being thrown.
                ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
            }
        }
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(new ItemGestureDetector());
        // Every touch on the list goes through the detector first; whatever the detector returns
        // is what the ListView sees as consumed.
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        getListView().setOnTouchListener(gestureListener);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state means the gesture was a scroll, not a swipe, so the
                // pending click suppression is dropped.
                onFling = false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void doSwipeAction(Item item, boolean ltr) {
        // Swipe direction picks the preference: left-to-right uses the LtR setting, right-to-left
        // the RtL one. Codes outside 1 to 3 do nothing.
        if (item == null || getActivity() == null) return;
        int action;
        if (ltr)
            action = Prefs.getItemListSwipeLtR(getActivity());
        else
            action = Prefs.getItemListSwipeRtL(getActivity());
        // 1 = read, 2 = star, 3 = save
        switch (action) {
            case 1:
                toggleItemRead(item);
                break;
            case 2:
                toggleItemStar(item);
                break;
            case 3:
                toggleItemSave(item);
                break;
        }
    }

    class ItemGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onFling = false;
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                onFling = true;

                // Rejects diagonal drags; for example, a finger that moves 300 px vertically is
                // never treated as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // Right-to-left example: down at x=400 and up at x=250 is a 150 px move, above
                // 120. With a velocity of -900 px/s, above 200, this counts as a swipe. The row is
                // taken from the down point, not the up point.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Item item = new Item((Cursor) mAdapter.getItem(getListView().pointToPosition((int) e1.getX(), (int) e1.getY())));
                    doSwipeAction(item, false);
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Item item = new Item((Cursor) mAdapter.getItem(getListView().pointToPosition((int) e1.getX(), (int) e1.getY())));
                    doSwipeAction(item, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always false, so the fling is never reported as consumed; only onFling is used to
            // suppress the click.
            return false;
        }
    }

    public void markReadVisible() {
        // Walks a fresh provider cursor, not the adapter's, and runs on the calling thread.
        // Closing it in finally covers every exit path.
        Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
        try {
            // readingTime is reset to -1 before marking. When the filter shows only unread items,
            // the list jumps to the top because the marked rows drop out.
            ReaderHelper.itemFilter.readingTime = -1;
            if (ReaderHelper.itemFilter.unread) {
                scrollToTop = true;
            }
            int unreadCount = 0;

            // The stop point is the id of the adapter's last row, so everything currently loaded
            // in the list is covered.
            long untilId = mAdapter.getItemId(mAdapter.getCount() - 1);

            long id = 0;
            Set<Long> set = new HashSet<Long>();
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int readIndex = cursor.getColumnIndex("read");

                // moveToNext runs before the id check, so the untilId row is handled and then the
                // loop stops. Example: ids 9,7,5 with 7 already read and untilId 5 gives set {9,5}
                // and unreadCount 2. If untilId never appears, the whole cursor is walked.
                do {
                    id = cursor.getLong(idIndex);
                    int read = cursor.getInt(readIndex);
                    if (read == 0) {
                        set.add(id);
                        unreadCount += 1;
                    }
                } while (cursor.moveToNext() && id != untilId);
            }
            // The manager is called only if something was unread. Its errors are swallowed, but
            // the unread count below is still updated.
            if (set.size() != 0) {
                long[] itemIds = new long[set.size()];
                int index = 0;
                for (Iterator<Long> i = set.iterator(); i.hasNext(); ) {
                    itemIds[index++] = i.next();
                }
                try {
                    ReaderManager manager = ReaderManager.newInstance(getActivity());
                    manager.markAsRead(itemIds, null, false, true);
                } catch (Exception e) {
                }
            }

            // Passes how many rows this walk found unread.
            ReaderHelper.itemFilter.refreshUnreadCount(getActivity(), unreadCount);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void markReadUntil(long untilId) {
        new MarkReadUntilTask().execute(untilId);
    }

    public void savePageUntil(long untilId) {
        new SavePageUntilTask().execute(untilId);
    }

    public void unsavePageUntil(long untilId) {
        new UnsavePageUntilTask().execute(untilId);
    }

    private class ItemsAdapter extends ResourceCursorAdapter {
        /**
         * Formats a whole day, so rows from the same calendar day produce equal strings and share
         * one separator.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE, dd. MMMMM yyyy");
        private String mBuffer = null;
        private String mSeparator = null;

        /**
         * Passed to loadImage as its last argument.
         */
        public boolean onConnection = true;

        private ItemsAdapter(Context context, Cursor cursor) {
            super(context, R.layout.item_list_row, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            // connection type 0 = none, 2 = wifi
            int connection = Utils.getConnectionType(context);
            // Off when thumbnails are disabled, when there is no connection, or when mode 2 is set
            // and the connection is not type 2. Example: mode 2 on a type-1 connection gives
            // false.
            if (!showRichArticleThumbnail || connection == 0 ||
                    (displayRichArticleThumbnail == 2 && connection != 2)) {
                onConnection = false;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // Each row view gets its holder once; bindView refills the same holder every time the
            // view is recycled.
            view.setTag(new ItemViewHolder());
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Item item = new Item(cursor);

            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.itemId = item.id;

            // holder.image is reused for four icons in turn, so after binding it refers to the
            // podcast icon.
            holder.image = (ImageView) view.findViewById(R.id.icon_unread);
            holder.image.setVisibility(item.read ? View.GONE : View.VISIBLE);

            holder.image = (ImageView) view.findViewById(R.id.icon_starred);
            holder.image.setVisibility(item.starred ? View.VISIBLE : View.GONE);

            holder.image = (ImageView) view.findViewById(R.id.icon_cached);
            holder.image.setVisibility(item.cached ? View.VISIBLE : View.GONE);

            holder.image = (ImageView) view.findViewById(R.id.icon_podcast);
            holder.image.setVisibility(item.hasMedia() ? View.VISIBLE : View.GONE);

            holder.text = (TextView) view.findViewById(R.id.time);
            // Timestamps are stored in seconds and converted to milliseconds here and for the
            // separator.
            holder.text.setText(Utils.formatTimeAgo(context, item.updatedTime * 1000L));
            holder.text = (TextView) view.findViewById(R.id.channel);
            String channel = getCachedSubTitle(item.subId);
            holder.text.setText(channel.equals("") ? item.sharer : channel);

            holder.text = (TextView) view.findViewById(R.id.summary);
            int fontColor = 0;

            holder.thumbnail = (RemoteImageView) view.findViewById(R.id.thumb);
            if (ReaderHelper.showRichArticleList) {
                // The snippet is tag-stripped and cut to 600 characters before whitespace is
                // collapsed, then appended as "title - snippet".
                if (showRichArticleSnippet && item.content != null && item.content.length() > 0) {
                    String content = HtmlUtils.stripTags(item.content);
                    if (content.length() > 600)
                        content = content.substring(0, 600);
                    content = HtmlUtils.stripWhitespaces(content);
                    holder.span = new SpannableStringBuilder(item.title).append(" - ").append(content);
                } else
                    holder.span = new SpannableStringBuilder(item.title);
                // The thumbnail is hidden on every bind, so a recycled row never shows the
                // previous item's image. Loading is requested only outside a sync.
                holder.thumbnail.setVisibility(View.GONE);
                if (item.hasImage() && showRichArticleThumbnail && !ReaderHelper.isSyncing)
                    holder.thumbnail.loadImage(item.media, ReaderAPI.CACHE_IMAGE_PATH, onConnection);
            } else {
                holder.span = new SpannableStringBuilder(item.title);
                holder.thumbnail.setVisibility(View.GONE);
            }

            // Read items are gray in both themes; unread items are light on the dark theme and
            // dark on the light one.
            if (ReaderHelper.isDarkTheme) {
                if (item.read)
                    fontColor = 0xFF888888;
                else
                    fontColor = 0xFFEEEEEE;
            } else {
                if (item.read)
                    fontColor = 0xFF888888;
                else
                    fontColor = 0xFF444444;
            }

            // Color and bold cover only the title characters, so the appended snippet keeps the
            // TextView's default style.
            holder.span.setSpan(new ForegroundColorSpan(fontColor), 0, item.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.span.setSpan(new StyleSpan(Typeface.BOLD), 0, item.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(holder.span);
            holder.text.setTextSize(fontSize);

            mSeparator = dateFormat.format(new Date(item.updatedTime * 1000L));
            boolean needSeparator = false;
            // A separator is shown on the first row and wherever the day changes from the row
            // above. Example: the row above at 23:00 Monday and this row at 01:00 Tuesday format
            // to different days, so the separator is shown.
            int position = cursor.getPosition();
            if (position == 0) {
                needSeparator = true;
            } else {
                cursor.moveToPosition(position - 1);
                mBuffer = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("updated_time")) * 1000L));
                if (mBuffer == null || mBuffer.equals(mSeparator))
                    needSeparator = false;
                else
                    needSeparator = true;
                // The cursor is moved back to the row being bound, because the adapter reads from
                // it again after bindView returns.
                cursor.moveToPosition(position);
            }

            holder.separator = (TextView) view.findViewById(R.id.separator);
            if (needSeparator) {
                holder.separator.setText(mSeparator);
                holder.separator.setVisibility(View.VISIBLE);
            } else
                holder.separator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isInFront must be set before refresh(), or the reload would be skipped.
        isInFront = true;
        refresh();
        // Applies the position recorded in onPause or restored in onActivityCreated, keeping the
        // pixel offset of the top row.
        getListView().setSelectionFromTop(scrollIndex, scrollTop);
    }

    @Override
    public void onPause() {
        super.onPause();

        isInFront = false;
        scrollIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no visible child (an empty list) the offset falls back to 0.
        scrollTop = (v == null) ? 0 : v.getTop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Recomputed here rather than trusting the onPause values, so the bundle holds the
        // position at save time.
        scrollIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        scrollTop = (v == null) ? 0 : v.getTop();
        outState.putInt("scrollIndex", scrollIndex);
        outState.putInt("scrollTop", scrollTop);

        // The bundle returned by the filter's saveReadingTime is the one handed to the superclass.
        super.onSaveInstanceState(ReaderHelper.itemFilter.saveReadingTime(outState));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(refreshReceiver);
        // Closes the adapter's cursor only if one is set and still open, since onLoaderReset may
        // already have cleared it.
        if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
            mAdapter.getCursor().close();
        }
        super.onDestroy();
    }

    private class UnsavePageUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... args) {
            if (getActivity() != null) {
                Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
                try {
                    long untilId = args[0];
                    long id;
                    if (cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex("_id");

                        do {
                            id = cursor.getLong(idIndex);
                            // Rows that aren't saved are skipped inside unsavePage, so unsaved
                            // items in the range are harmless.
                            unsavePage(id);
                        } while (cursor.moveToNext() && id != untilId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The refresh runs on the UI thread after all deletions are done, and only if the
            // fragment is still attached.
            if (getActivity() != null)
                refresh();
        }
    }

    private class SavePageUntilTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... args) {
            if (getActivity() != null) {
                Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
                try {
                    long untilId = args[0];
                    long id;
                    StringBuilder itemIds = null;
                    if (cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex("_id");
                        do {
                            id = cursor.getLong(idIndex);
                            if (itemIds == null) {
                                itemIds = new StringBuilder(String.valueOf(id));
                            } else {
                                itemIds.append("&").append(id);
                            }
                        } while (cursor.moveToNext() && id != untilId);
                    }

                    if (itemIds != null)
                        return itemIds.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String itemIds) {
            // savePage gets the joined id string on the UI thread; an empty or missing result
            // saves nothing.
            if (itemIds != null && itemIds.length() != 0 && getActivity() != null)
                ReaderHelper.savePage(getActivity(), itemIds);
        }
    }

    private class MarkReadUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... args) {
            if (getActivity() != null) {
                Cursor cursor = ReaderManager.getItemCursor(getActivity(), ReaderHelper.itemFilter);
                try {
                    ReaderHelper.itemFilter.readingTime = -1;
                    if (ReaderHelper.itemFilter.unread) {
                        // Only requests the scroll; it is applied on the next load that reaches
                        // onLoadFinished.
                        scrollToTop = true;
                    }
                    int unreadCount = 0;

                    long untilId = args[0];

                    long id = 0;
                    Set<Long> set = new HashSet<Long>();
                    if (cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex("_id");
                        int readIndex = cursor.getColumnIndex("read");

                        do {
                            id = cursor.getLong(idIndex);
                            int read = cursor.getInt(readIndex);
                            if (read == 0) {
                                set.add(id);
                                unreadCount += 1;
                            }
                        } while (cursor.moveToNext() && id != untilId);
                    }
                    if (set.size() != 0) {
                        long[] itemIds = new long[set.size()];
                        int index = 0;
                        for (Iterator<Long> i = set.iterator(); i.hasNext(); ) {
                            itemIds[index++] = i.next();
                        }
                        try {
                            ReaderManager manager = ReaderManager.newInstance(getActivity());
                            // Marking errors are swallowed, so the unread count below is updated
                            // even if the mark failed.
                            manager.markAsRead(itemIds, null, false, true);
                        } catch (Exception e) {
                        }
                    }

                    ReaderHelper.itemFilter.refreshUnreadCount(getActivity(), unreadCount);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return null;
        }
    }
}
