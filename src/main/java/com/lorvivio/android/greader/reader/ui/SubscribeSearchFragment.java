/*
 * Lets the user find feeds and subscribe to them. A text search, a recommendation list and a topic
 * box each run a background task that replaces the list, and the add button on each row runs a
 * subscribe task. All tasks share the fragment's fields: mFeeds holds the rows, mAdapter renders
 * them, start and query carry the paging state of the current search, and mBusy is the progress
 * dialog that each foreground task opens and closes. Search results come ten per page, and when a
 * page is full, a tappable footer row fetches the next one. mLinkedFeeds holds the uids of
 * subscribed feeds, so rows for those feeds show a gray, disabled add button.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.GoogleReaderClient;
import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderClient;
import com.lorvivio.android.greader.reader.ReaderException;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.util.ListItem;
import com.lorvivio.android.view.RemoteImageView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SubscribeSearchFragment extends ListFragment {

    /**
     * Backing list for the rows. The search, recommendation and topic tasks replace it with a new
     * list object in onPostExecute, so a new adapter must be built whenever this reference
     * changes.
     */
    public ArrayList<ListItem> mFeeds = new ArrayList<ListItem>();
    public FeedsAdapter mAdapter;
    public AutoCompleteTextView mQueryText;
    public EditText mTopicText;
    public Button addButton;
    private ReaderClient client;
    protected ProgressDialog mBusy;
    /**
     * Page index of the current search, passed to handleFeedFinder. A new search resets it to 0,
     * and each footer tap adds one.
     */
    public int start = 0;
    /**
     * Query text captured when a search starts and reused for every later page, so editing the box
     * does not change the results being paged.
     */
    public String query = "";
    final Handler mHandler = new Handler();

    /**
     * The "load more" row. It is attached below the list only after a full page of search results,
     * and it is removed before each list refresh, so stale footers do not pile up.
     */
    private View footerView;
    /**
     * Page size for search. A page that returns at least this many items is taken to mean more may
     * follow: 10 results show the footer, 7 do not.
     */
    private static final int NUM_FEED = 10;
    /**
     * Suggestions for the query box. The array is empty, so the dropdown offers nothing.
     */
    private String[] mQueries = new String[] { };
    /**
     * Uids of subscribed feeds, in the "feed/" + url form that the adapter compares against. It is
     * synchronized because SubscribeTask adds to it on a background thread while getView reads it
     * on the UI thread.
     */
    private Set<String> mLinkedFeeds = Collections.synchronizedSet(new HashSet<String>());
    private RotateAnimation rotate = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscribe_search, container, false);
        
        mTopicText = (EditText) v.findViewById(R.id.topic_text);
        
        // query
        mQueryText = (AutoCompleteTextView) v.findViewById(R.id.query);
        // The adapter wraps the fixed mQueries array.
        ArrayAdapter<String> queryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dropdown, mQueries);
        mQueryText.setAdapter(queryAdapter);

        v.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new FindChannelsTask().execute();
            }
        });

        mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // click on IME_ACTION_SEARCH
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    View button = getView().findViewById(R.id.search_button);
                    button.performClick();
                }
                return true;
            }
        });

        v.findViewById(R.id.recommended).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new GetRecommendedSourcesTask().execute();
            }
        });

        v.findViewById(R.id.topic_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new GetTopicSourcesTask().execute();
            }
        });

        // Built here but not attached. Only a search that returns a full page adds a footer to the
        // list.
        footerView = getPendingView();

        // A full turn about the view's centre, 600 ms per turn, repeating forever.
        rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setRepeatCount(RotateAnimation.INFINITE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        
        // The adapter is built over the empty list but not set on the list view. The first task
        // that loads results installs its own adapter.
        mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);

        // Seeds mLinkedFeeds from the stored subscriptions, so rows for feeds already subscribed
        // appear disabled.
        ArrayList<Subscription> subList = ReaderManager.getSubs(getActivity());
        for (Subscription sub : subList) {
            mLinkedFeeds.add(sub.uid);
        }
    }

    /**
     * Creates the client once and reuses it, but calls login on every request. An IOException or
     * ReaderException from login reaches the calling task, which catches it and shows it as a
     * toast.
     */
    public ReaderClient getClient() throws IOException, ReaderException {
        if (client == null) {
            client = new GoogleReaderClient(getActivity());
        }
        client.login();
        return client;
    }

    private void subscribeFeed(String title, String url) {
        new SubscribeTask().execute(title, url);
    }

    /**
     * Builds a "load more" row with its spinner hidden. Tapping it changes the label to a loading
     * message, shows the spinner and fetches the next page. Each page result then removes this row
     * and may build a fresh one.
     */
    private View getPendingView() {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.load_more, null);
        final TextView text = (TextView) row.findViewById(android.R.id.text1);
        final View loading = row.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                text.setText(getText(R.string.msg_loading));
                loading.setVisibility(View.VISIBLE);
                new LoadMoreChannelsTask().execute();
            }
        });
        return row;
    }

    /**
     * Starts a fresh search: it resets paging, fetches page 0 and replaces the whole list.
     */
    private class FindChannelsTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<ListItem> newList = new ArrayList<ListItem>();

        @Override
        protected void onPreExecute() {
            // A cancelable, indeterminate dialog, dismissed in onPostExecute once the results are
            // in.
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_finding_feeds), true, true);

            ReaderHelper.showKeyboard(getActivity(), mQueryText, false);
            // Paging is reset and the query captured on the UI thread before the background step
            // reads start and query.
            start = 0;
            query = mQueryText.getText().toString();
            // Empties the visible list at once, so stale rows do not show while the search runs.
            mFeeds.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Skips the request if the fragment has detached; newList then stays empty.
            if (getActivity() != null) {
                try {
                    newList = getClient().handleFeedFinder(query, start, NUM_FEED);
                } catch (Exception e) {
                    // On any failure the page counts as empty, so no footer is added.
                    newList.clear();
                    ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                }
            }
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (getActivity() != null) {
                // remove "pending" view and add new "pending" view at end
                getListView().removeFooterView(footerView);

                mAdapter = null;
                // Only a full page (10 or more items) gets a new footer; a shorter page means the
                // results are used up.
                if (newList.size() >= NUM_FEED) {
                    footerView = getPendingView();
                    getListView().addFooterView(footerView);
                }

                if (mAdapter != null) {
                    mAdapter.clear();
                    for (ListItem f : newList) {
                        mFeeds.add(f);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The fetched list becomes the backing list, and a new adapter is installed,
                    // replacing whatever the list showed before.
                    mFeeds = newList;
                    mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
                    setListAdapter(mAdapter);
                }

                // The dialog may already be gone if the user cancelled it.
                if (mBusy != null && mBusy.isShowing()) {
                    mBusy.dismiss();
                }
            }
        }
    }

    /**
     * Fetches the next page of the current query and appends it to the existing rows.
     */
    private class LoadMoreChannelsTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<ListItem> newList = new ArrayList<ListItem>();

        @Override
        protected void onPreExecute() {
            // Incremented on the UI thread before the background fetch, so the request uses the
            // next page index. For example, after page 0 the first tap asks for page 1.
            start++;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            if (getActivity() != null) {
                try {
                    ReaderClient client = getClient();
                    // Uses the query saved by the last search, not the current contents of the
                    // text box.
                    newList = client.handleFeedFinder(query, start, NUM_FEED);
                } catch (Exception e) {
                    newList.clear();
                    ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
                }
            }
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (getActivity() != null) {
                // remove "pending" view and add new "pending" view at end
                getListView().removeFooterView(footerView);
                // Same rule as a fresh search: a full page of 10 gets another "load more" row, and
                // a short page ends paging.
                if (newList.size() >= NUM_FEED) {
                    footerView = getPendingView();
                    getListView().addFooterView(footerView);
                }
                // With an adapter present, the page is appended and earlier pages are kept. With
                // no adapter, this page alone becomes the list.
                if (mAdapter != null) {
                    for (ListItem f : newList) {
                        mFeeds.add(f);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    mFeeds = newList;
                    mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
                    setListAdapter(mAdapter);
                }
            }
        }
    }

    /**
     * Replaces the list with the recommended feeds, which arrive through a callback handler.
     */
    private class GetRecommendedSourcesTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<ListItem> newList = new ArrayList<ListItem>();

        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_finding_feeds), true, true);
            mFeeds.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                final ReaderClient client = getClient();
                client.handleRecommandationList(new ReaderClient.RecommendationListHandler() {

                    // The callback hands over the whole list, and onPostExecute shows that list as
                    // the rows. If the callback never runs, the list stays empty.
                    public void recommendationList(ArrayList<ListItem> list) throws ReaderException {
                        newList = list;
                    }
                });

            } catch (Exception e) {
                newList.clear();
                ReaderHelper.showToast(getActivity(), e.getLocalizedMessage());
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // a search's "load more" row does not belong to this list
            getListView().removeFooterView(footerView);

            // A fresh adapter is built over the new list every time. No footer is added, because
            // recommendations are not paged.
            mAdapter = null;
            if (mAdapter == null) {
                mFeeds = newList;
                mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
                setListAdapter(mAdapter);
            }

            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }
        }
    }

    /**
     * Builds five subscription suggestions for the typed topic locally, without any network call.
     * An empty topic gives an empty list.
     */
    private class GetTopicSourcesTask extends AsyncTask<Void, Void, Void> {

        public ArrayList<ListItem> newList = new ArrayList<ListItem>();

        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_finding_feeds), true, true);
        }

        @Override
        protected Void doInBackground(Void... unused) {

            String topic = mTopicText.getText().toString();

            if (topic.length() != 0)
            {
                try {
                    // topic goes into query parameters, so it has to be encoded
                    String encodedTopic = URLEncoder.encode(topic, "UTF-8");
                    // Each entry pairs a title made of the topic plus a service label with a
                    // search-feed URL. For example, the topic "red shoes" appears as "red+shoes"
                    // in each URL, while the title keeps the raw text.
                    newList.add(new ListItem(topic + " - eBay", "http://rss.api.ebay.com/ws/rssapi?FeedName=SearchResults&output=RSS20&satitle=" + encodedTopic));
                    newList.add(new ListItem(topic + " - Google Blog Search", "http://blogsearch.google.com/blogsearch_feeds?q=" + encodedTopic + "&ie=utf-8&num=10&output=atom"));
                    newList.add(new ListItem(topic + " - Google News", "http://news.google.com/news?pz=1&ned=us&hl=en&q=" + encodedTopic + "&output=atom"));
                    newList.add(new ListItem(topic + " - Twitter Search", "http://search.twitter.com/search.atom?q=" + encodedTopic));
                    newList.add(new ListItem(topic + " - Twitter Feed", "http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=" + encodedTopic));
                } catch (Exception e) {
                    // encode declares UnsupportedEncodingException. On failure the list is emptied
                    // rather than left partly filled.
                    newList.clear();
                }
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // a search's "load more" row does not belong to this list
            getListView().removeFooterView(footerView);

            // The topic results always get a fresh adapter and never a footer.
            mAdapter = null;
            if (mAdapter == null) {
                mFeeds = newList;
                mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
                setListAdapter(mAdapter);
            }

            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }
        }
    }

    /**
     * Subscribes to one feed passed as (title, url), then syncs the subscription list and fetches
     * that feed's items.
     */
    private class SubscribeTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_subscribe_feed_running), true,
                    true);
        }

        @Override
        protected Void doInBackground(String... params) {

            Context c = getActivity();

            try {
                String title = params[0];
                String url = params[1];

                // One timestamp is shared by the subscribe call and both sync calls.
                long time = System.currentTimeMillis();
                ReaderManager rman = ReaderManager.newInstance(c);
                rman.subscribeFeed(title, url, time);
                // The feed is marked as linked right after the subscribe call and before syncing,
                // so its row shows as disabled after the refresh even if a later sync step fails.
                mLinkedFeeds.add("feed/" + url);

                rman.syncSubLists(time);
                // Reads back the stored subscription by the same "feed/" + url uid form that
                // mLinkedFeeds uses, then syncs its items.
                Subscription sub = Subscription.getSubBy(c, "uid", "feed/" + url, false);
                rman.syncSubItems(sub, time, false, 20);

            } catch (Exception e) {
                ReaderHelper.showToast(c, e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Redraws the list so the newly subscribed row switches to the gray, disabled button.
            mAdapter.notifyDataSetChanged();
            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }
        }
    }

    /**
     * Renders each ListItem as an icon, title, url, optional description and an add button whose
     * state depends on mLinkedFeeds.
     */
    public class FeedsAdapter extends ArrayAdapter<ListItem> {

        private ArrayList<ListItem> feeds;

        public FeedsAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
            super(context, textViewResourceId, items);
            // Keeps the same list reference that the ArrayAdapter holds, so getView reads the rows
            // the adapter counts.
            this.feeds = items;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            // Reuses the recycled row view when one is given; otherwise a new row is inflated.
            View view = v;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.subscribe_list_row, null);
            }

            final ListItem f = feeds.get(pos);
            if (f != null) {
                RemoteImageView icon = (RemoteImageView) view.findViewById(R.id.icon);
                // Items with no image URL show a bundled icon instead.
                if (f.image != null) {
                    icon.loadImage(f.image, ReaderAPI.CACHE_IMAGE_PATH, true);
                } else {
                    icon.setImageResource(R.drawable.ic_bundle);
                }

                TextView textView1 = (TextView) view.findViewById(R.id.name);
                textView1.setText(f.title);

                textView1 = (TextView) view.findViewById(R.id.url);
                textView1.setText( f.url );

                textView1 = (TextView) view.findViewById(R.id.desc);
                String desc = feeds.get(pos).content;
                // A null or empty description hides the field so it takes no space.
                if (desc != null && desc.length() > 0) {
                    textView1.setText(feeds.get(pos).content);
                    textView1.setVisibility(View.VISIBLE);
                } else {
                    textView1.setVisibility(View.GONE);
                }

                ImageView button = (ImageView) view.findViewById(R.id.add_button);
                // A subscribed feed's button is gray and disabled and gets no new listener. Any
                // other row gets a listener that subscribes that row's feed. The enabled state is
                // set in both branches because a recycled row keeps the previous row's state.
                if (mLinkedFeeds.contains("feed/" + feeds.get(pos).url)) {
                    button.setImageResource(R.drawable.btn_add_gray);
                    button.setEnabled(false);
                } else {
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            subscribeFeed(feeds.get(pos).title, feeds.get(pos).url);
                        }
                    });
                    button.setImageResource(R.drawable.btn_add);
                    button.setEnabled(true);
                }
            }
            return view;
        }
    }
}
