/*
 * Shows a dialog listing the feeds of one bundle, each with a button to subscribe to it. When
 * mBundleRaw is positive the feeds are read through BundleUtils from that raw resource; otherwise
 * GetSubscriptionsTask searches the public feedly feed-search endpoint with the bundle name and
 * reads title and feedId from each result. Before loading, onActivityCreated fills mLinkedFeeds
 * with the uids of current subscriptions, and each row checks "feed/" plus its url against that
 * set to show a finished or a subscribe button. A click runs SubscribeTask, which subscribes,
 * syncs, adds the key to mLinkedFeeds and redraws the list.
 */
package com.lorvivio.android.greader.reader.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.util.BundleItem;
import com.lorvivio.android.greader.reader.util.BundleUtils;
import com.lorvivio.android.util.Http;
import com.lorvivio.android.util.UrlUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeBrowseBundleFragment extends DialogFragment {

	private ListView mListView;
	private FeedsAdapter mAdapter;
	/**
	 * Rows currently shown; GetSubscriptionsTask replaces this reference with its own list when it
	 * finishes.
	 */
	private List<BundleItem.Subscription> mFeeds = new ArrayList<BundleItem.Subscription>();

	protected ProgressDialog mBusy;
	final Handler mHandler = new Handler();

	/**
	 * Keys of the form "feed/<url>"; synchronized because SubscribeTask adds to it on a background
	 * thread while getView reads it on the UI thread.
	 */
	private final Set<String> mLinkedFeeds = Collections.synchronizedSet(new HashSet<String>());
	private String mBundleId;
	private String mBundleName;
	/**
	 * Raw resource id of a bundle file; zero or less selects the online search by name.
	 */
	private int mBundleRaw;

	public SubscribeBrowseBundleFragment() {
		super();
	}

	public SubscribeBrowseBundleFragment(String bundleId, String bundleName, int bundleRaw) {
		super();
		mBundleId = bundleId;
		mBundleName = bundleName;
		mBundleRaw = bundleRaw;
	}

	/**
	 * Adds the dialog with commitAllowingStateLoss; any exception is swallowed, so a failed show
	 * is silent.
	 */
	public static void start(FragmentManager fm, String bundleId, String bundleName, int bundleRaw) {
		try {
			DialogFragment dialog = new SubscribeBrowseBundleFragment(bundleId, bundleName, bundleRaw);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(dialog, "fragment_subscribe_bundle");
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.subscribe_browse_bundle, container);
		mListView = (ListView) v.findViewById(android.R.id.list);
		// Shown while the list has no rows.
		mListView.setEmptyView(v.findViewById(android.R.id.empty));
		return v;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Falls back to the bundle id when the name is null or empty.
		getDialog().setTitle(TextUtils.isEmpty(mBundleName) ? mBundleId : mBundleName);

		Context c = getActivity().getApplicationContext();
		mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_search_list_row, mFeeds);

		// Current subscriptions are read on the UI thread before loading, so rows can mark feeds
		// already followed.
		List<Subscription> subList = Subscription.getSubList(c);
		for (Subscription sub : subList) {
			mLinkedFeeds.add(sub.uid); // feed/<url>
		}
		new GetSubscriptionsTask().execute();
	}

	private void subscribeFeed(String title, String url) {
		new SubscribeTask(title, url).execute();
	}

	public class FeedsAdapter extends ArrayAdapter<BundleItem.Subscription> {

		public List<BundleItem.Subscription> items;

		public FeedsAdapter(Context c, int textViewResourceId, List<BundleItem.Subscription> objects) {
			super(c, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled here, so every branch below sets the icon and the button's image
			// and enabled state again.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.subscribe_browse_feed_row, null);
			}
			final BundleItem.Subscription f = items.get(position);
			if (f != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				name.setText(f.title);

				DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_feed_default).showImageOnLoading(R.drawable.ic_feed_default).showImageForEmptyUri(R.drawable.ic_feed_default)
						.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageView img = (ImageView) v.findViewById(R.id.icon);

				// Rows of the news bundle get a fixed icon; others use the feed's image, then a
				// favicon looked up by url, then a generic bundle icon.
				if (mBundleRaw == R.raw.google_news) {
					img.setImageResource(R.drawable.ic_google_news);
				} else {
					if (f.image != null) {
						ImageLoader.getInstance().displayImage(f.image, img, options);
					} else if (f.url != null) {
						ImageLoader.getInstance().displayImage("https://plus.google.com/_/favicon?domain=" + f.url, img, options);
					} else {
						img.setImageResource(R.drawable.ic_bundle);
					}
				}

				final ImageView button = (ImageView) v.findViewById(R.id.add);
				// Already subscribed feeds show a disabled confirm button.
				if (mLinkedFeeds.contains("feed/" + f.url)) {
					button.setImageResource(R.drawable.ic_confirm);
					button.setEnabled(false);
				} else {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The button flips to confirmed at once, before SubscribeTask knows
							// the outcome.
							button.setImageResource(R.drawable.ic_confirm);
							button.setEnabled(false);
							subscribeFeed(f.title, f.url);
						}
					});
					button.setImageResource(R.drawable.btn_subscribe);
					button.setEnabled(true);

				}

			}
			return v;
		}

	}



	private class GetSubscriptionsTask extends AsyncTask<Void, Void, Void> {
		public List<BundleItem.Subscription> newList = new ArrayList<BundleItem.Subscription>();

		@Override
		protected void onPreExecute() {
			// mFeeds is emptied before loading; the adapter is replaced only when loading ends.
			mFeeds.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();
			try {
				// A positive raw id reads the bundle file; otherwise the name drives a web search.
				if (mBundleRaw > 0)
				{
					newList = BundleUtils.parseSubscription(c, mBundleRaw, mBundleId);

				} else {
					// {0} is replaced by the URL-encoded bundle name; %23 is a percent-encoded '#'
					// put in front of it.
					String url = "http://feedly.com/v3/search/feeds?q=%23{0}&n=30&organic=true";
					MessageFormat searchFormat = new MessageFormat(url);
					String searchUrl = searchFormat.format(new String[] { UrlUtils.encode(mBundleName) });

					Http http = new Http(searchUrl);
					String content = http.getHtml();
					// The response must be a JSON object; a parse or network failure goes to the
					// catch below.
					JSONObject jo = new JSONObject(content);

					if (jo.has("results")) {
						JSONArray ja = jo.getJSONArray("results");

						for (int i = 0; i < ja.length(); i++) {
							JSONObject feed = ja.getJSONObject(i);
							BundleItem.Subscription sub = new BundleItem.Subscription();
							if (feed.has("title")) {
								sub.title = feed.getString("title");
							}
							if (feed.has("feedId")) {
								sub.url = feed.getString("feedId").replaceFirst("feed/", "");
							}

							// Entries missing title or feedId are still added with those fields
							// null; a null url makes the row fall back to the bundle icon.
							newList.add(sub);

						}
					}

				}

			} catch (Exception e) {
				// newList still holds any entries added before the failure, and onPostExecute
				// shows those.
				mFeeds.clear();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null)
				return;

			if (mAdapter == null || true) {
				mAdapter = null;
				if (mAdapter == null) {
					// Each finished load makes newList the backing list and gives the ListView a
					// new adapter over it.
					mFeeds = newList;
					mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_search_list_row, mFeeds);
					mListView.setAdapter(mAdapter);
				}

				// The loading indicator is hidden either way; with no feeds the empty message
				// reports a failed load.
				if (mFeeds.size() > 0) {
					View v = getView().findViewById(R.id.loading);
					v.setVisibility(View.GONE);

				} else {
					getView().findViewById(R.id.loading).setVisibility(View.GONE);
					((TextView) getView().findViewById(R.id.empty_message)).setText(R.string.msg_load_items_failed);
				}
			}
		}
	}

	private class SubscribeTask extends AsyncTask<Void, Void, Boolean> {

		String mTitle;
		String mUrl;

		public SubscribeTask(String title, String url) {
			this.mTitle = title;
			this.mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_subscribe_feed_running), true, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null result counts as not subscribed in onPostExecute.
			if (getActivity() == null)
				return null;

			Boolean b = null;
			Context c = getActivity().getApplicationContext();
			try {

				// The time is taken before subscribing and passed to the list sync.
				long time = System.currentTimeMillis();
				ReaderManager rman = ReaderManager.newInstance(c);
				rman.subscribeFeed(mTitle, mUrl, null);
				rman.syncReaderLists(time);

				ReaderHelper.refreshUI(c, true);
				// Recording the key lets the redraw at the end show this feed as subscribed.
				mLinkedFeeds.add("feed/" + mUrl);


				b = true;

			} catch (Exception e) {
				ReaderHelper.showToast(c, e.getLocalizedMessage());
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() == null)
				return;

			Context c = getActivity().getApplicationContext();

			try {
				// After a successful subscribe, a sync is started for the most recently added
				// subscription; errors here are ignored.
				if (result != null && result == true) {
					Subscription sub = Subscription.getLastSubscription(c);
					if (sub != null)
						ReaderHelper.startSyncSub(getActivity(), sub.id);
				}
			} catch (Exception e) {
			}
			// Redraws rows so buttons match mLinkedFeeds: on failure the key was not added, so the
			// row's button returns to the enabled subscribe image.
			mAdapter.notifyDataSetChanged();

			try {
				if (mBusy != null && mBusy.isShowing())
					mBusy.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
