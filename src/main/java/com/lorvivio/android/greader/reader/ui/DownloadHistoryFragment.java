/*
 * Lists the media files in the reader's download folder, newest first, and lets the user open
 * them, delete them or filter them by name prefix. A background task scans the folder and sorts
 * the entries by modification time through Pair. It keeps only names ending in a known audio,
 * picture or video suffix and hands the result to FilesAdapter on the UI thread. Each edit in the
 * query box runs the adapter's filter against a copy of the loaded list. Deleting a file and
 * tapping the update button both call refresh, which reloads the whole list from disk.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DownloadHistoryFragment extends ListFragment implements View.OnClickListener {

    /**
     * Ids for the long-press menu; onContextItemSelected switches on them and passes any other id
     * to the superclass.
     */
    private static final int MENU_OPEN = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;
    public FilesAdapter mAdapter;
    /**
     * Row positions from clicks and context menus index into this list, and the adapter is built
     * over this same list.
     */
    public ArrayList<DownloadedFile> mFiles = new ArrayList<DownloadedFile>();
    public TextView mQueryText;
    protected ProgressDialog mBusy;
    final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_history_fragment, container, false);
        // Stored only as a TextView, since the fragment needs nothing but the text-change hook.
        mQueryText = (AutoCompleteTextView) v.findViewById(R.id.query);

        // Every keystroke re-runs the adapter's filter.
        mQueryText.addTextChangedListener(filterTextWatcher);

        v.findViewById(R.id.update).setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        getListView().setTextFilterEnabled(true);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // The first load runs here, once the layout exists, because onPostExecute looks up views
        // inside it.
        refresh();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DownloadedFile df = this.mFiles.get(position);
        File file = df.mFile;
        ReaderHelper.openFile(getActivity(), file);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_OPEN, 0, getText(R.string.txt_open));
        menu.add(0, MENU_DELETE, 0, getText(R.string.txt_delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Any failure, including a position no longer present in mFiles, becomes a toast instead
        // of a crash.
        try {
            DownloadedFile df = this.mFiles.get(info.position);
            File file = df.mFile;

            switch (item.getItemId()) {

            case MENU_OPEN: {
                ReaderHelper.openFile(getActivity(), file);
                return true;
            }
            case MENU_DELETE: {
                // Deletion is only tried for a file that still exists, and the list is then
                // rebuilt from disk so the row reflects the folder's real contents.
                if (file.exists())
                    file.delete();
                refresh();
                return true;
            }
            }
        }
        catch (Exception e) {
            ReaderHelper.showToast(getActivity(),  e.getLocalizedMessage());
        }
        return super.onContextItemSelected(item);
    }

    private void refresh() {
        // Each call starts a new task; nothing here stops two loads from running at once.
        new GetDownloadedFilesTask().execute();
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed here so it does not outlive the fragment.
        if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        super.onDestroy();
        mQueryText.removeTextChangedListener(filterTextWatcher);
    }

    private TextWatcher filterTextWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The adapter only exists after the first load finishes, so typing before then filters
            // nothing.
            if (mAdapter != null) {
                mAdapter.getFilter().filter(s);
            }
        }

    };

    /*****************************************************************/
    /****************************** Async ****************************/
    /*****************************************************************/

    private class GetDownloadedFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled off the UI thread and only swapped into mFiles in onPostExecute.
         */
        public ArrayList<DownloadedFile> newList = new ArrayList<DownloadedFile>();

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable, so the user can back out while the
            // folder is scanned.
            mBusy = ProgressDialog.show(getActivity(), null, DownloadHistoryFragment.this.getText(R.string.msg_loading), true, true);
            // Emptying the shown list during a reload keeps stale rows from being clicked.
            mFiles.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File folder = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH);
                // A missing folder leaves newList empty, which shows as an empty list.
                if (folder.exists()) {
                    File[] files = folder.listFiles();
                    // Each Pair reads lastModified once, so the sort compares fixed values even if
                    // files change during the scan.
                    Pair[] pairs = new Pair[files.length];
                    for (int i = 0; i < files.length; i++) {
                        pairs[i] = new Pair(files[i]);
                    }
                    // Newest first: files modified at times 100, 300 and 200 come out ordered 300,
                    // 200, 100.
                    Arrays.sort(pairs);
                    for (int i = 0; i < files.length; i++) {
                        files[i] = pairs[i].f;
                        // This instance is only used for the suffix test; a fresh one is added to
                        // the list.
                        DownloadedFile df = new DownloadedFile(getActivity(), files[i]);
                        if(df.isPodcast()) {
                            newList.add(new DownloadedFile(getActivity(),
                                files[i]));
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any error yields an empty list rather than a partial one.
                newList.clear();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // a view destroyed meanwhile has nothing to show it in; its dialog went with it
            if (getView() == null) return;
            mAdapter = null;
            if (mAdapter == null) {
                // Each load replaces both the list and the adapter, so any earlier filter state is
                // dropped.
                mFiles = newList;
                mAdapter = new FilesAdapter(getActivity(), R.layout.download_history_row, mFiles);
                setListAdapter(mAdapter);
            }
            // Activate UI
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
            // Both placeholder views are hidden once results arrive, even if the list is empty.
            getView().findViewById(R.id.empty_message).setVisibility(View.GONE);
            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }
        }
    }

    /*****************************************************************/
    /****************************** View/UI **************************/
    /*****************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.update:
            refresh();
            break;
        }
    }

    /**
     * Keeps two lists: items, a fixed copy of everything loaded and used as the filter source, and
     * filtered, the rows that getView draws.
     */
    public class FilesAdapter extends ArrayAdapter<DownloadedFile> {
        public ArrayList<DownloadedFile> items;
        public ArrayList<DownloadedFile> filtered;

        public FilesAdapter(Context context, int textViewResourceId, ArrayList<DownloadedFile> items) {
            super(context, textViewResourceId, items);
            this.filtered = items;
            // The copy keeps the full set intact when publishResults clears the adapter's own
            // list.
            this.items = new ArrayList<DownloadedFile>(items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused and only inflated when none is passed in.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.download_history_row, null);
            }

            DownloadedFile f = this.filtered.get(position);

            if (f != null) {
                TextView tv = (TextView) v.findViewById(R.id.title);
                tv.setText(ReaderHelper.getMediaName(f.getName()));

                ImageView iv = (ImageView) v.findViewById(R.id.icon);
                iv.setImageResource(f.getIconResource());

                tv = (TextView) v.findViewById(R.id.modified);
                tv.setText(f.getModifiedDate());

                // The row's tag carries the file name.
                v.setTag(f.getName());
            }
            return v;
        }

        private Filter filter;

        /**
         * Created lazily, once per adapter.
         */
        public Filter getFilter() {
            if (filter == null)
                filter = new BundleNameFilter();
            return filter;
        }

        private class BundleNameFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercasing makes the prefix match case-insensitive: "Ep" matches "episode1.mp3"
                // but not "my-episode.mp3".
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<DownloadedFile> filt = new ArrayList<DownloadedFile>();
                    ArrayList<DownloadedFile> lItems = new ArrayList<DownloadedFile>();
                    synchronized (this) {
                        // Matching runs over a snapshot, so the source list is not read while the
                        // loop runs.
                        lItems.addAll(FilesAdapter.this.items);
                    }
                    for (int i = 0, l = lItems.size(); i < l; i++) {
                        DownloadedFile item = (DownloadedFile) lItems.get(i);
                        if (item.getName().toLowerCase().startsWith(constraint.toString()))
                            filt.add(item);
                    }
                    result.count = filt.size();
                    result.values = filt;
                }
                else {
                    synchronized (this) {
                        // An empty query restores the full loaded set.
                        result.values = FilesAdapter.this.items;
                        result.count = FilesAdapter.this.items.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter's own list is rebuilt from the results, so positions seen by clicks
                // line up with the rows now shown.
                FilesAdapter.this.filtered = (ArrayList<DownloadedFile>) results.values;
                FilesAdapter.this.notifyDataSetChanged();
                FilesAdapter.this.clear();
                for (int i = 0, l = FilesAdapter.this.filtered.size(); i < l; i++)
                    FilesAdapter.this.add((DownloadedFile) FilesAdapter.this.filtered.get(i));
                FilesAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Wraps a File together with the Context that relative-date formatting needs.
     */
    public static class DownloadedFile {

        public File mFile;
        public Context mContext;

        public DownloadedFile(Context context, File file) {
            mContext = context;
            mFile = file;
        }

        public String getName() {
            return this.mFile.getName();
        }

        public int getIconResource() {
            String name = this.mFile.getName();
            // Suffixes are tested without a dot and case-sensitively, so "talkmp3" gets the audio
            // icon while "SONG.MP3" gets the default icon.
            if (name.endsWith("mp3"))
                return R.drawable.enclosure_audio;
            else if (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("gif"))
                return R.drawable.enclosure_picture;
            else if (name.endsWith("mp4") || name.endsWith("m4v") || name.endsWith("wmv"))
                return R.drawable.enclosure_video;
            else
                return R.drawable.icon;
        }
        public String getModifiedDate() {
            Date date = new Date(this.mFile.lastModified());
            // Passes the file's modification time in milliseconds to Utils.formatTimeAgo, which
            // turns it into a relative time string.
            return Utils.formatTimeAgo(mContext,date.getTime());
        }
        public String getExtension(){
            // Takes the text after the last dot: "show.part1.mp3" gives "mp3", and a name with no
            // dot gives the whole name.
            String[] filenameArray = this.mFile.getName().split("\\.");
            return filenameArray[filenameArray.length - 1];
        }
        public String getMimeType(){
            android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
            // MimeTypeMap returns null for extensions it does not know.
            return mime.getMimeTypeFromExtension(this.getExtension());
        }
        public boolean isPodcast(){
            String name = this.mFile.getName();
            // Uses the same suffix set as getIconResource, so every listed file gets a media icon
            // rather than the default one.
            if (name.endsWith("mp3") ||
                name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("gif") ||
                name.endsWith("mp4") || name.endsWith("m4v") || name.endsWith("wmv"))
                return true;
            return false;
        }
    }

    /**
     * Pairs a file with its modification time so the scan can sort by that time.
     */
    class Pair implements Comparable<Object> {

        public File f;
        public long t;

        public Pair(File file) {
            this.f = file;
            this.t = file.lastModified();
        }

        public int compareTo(Object o) {
            long u = ((Pair) o).t;
            // Reversed ordering: a larger time sorts earlier, and equal times compare as 0.
            return (t > u) ? -1 : (t == u) ? 0 : 1;
        }
    }
}
