/*
 * Shows the feeds inside one bundle, named by the bundle_id intent extra, and lets the user
 * subscribe to each of them. onCreate fills a thread-safe set with the uids of existing
 * subscriptions. GetSubscriptionsTask then parses the bundle off the UI thread and installs a new
 * FeedsAdapter over the result. A row's add button is disabled when "feed/" plus the feed's URL is
 * already in that set. Tapping an enabled button runs SubscribeTask, which subscribes, syncs, adds
 * the new uid to the set and redraws the list so that button turns gray.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderHelper;
import com.lorvivio.android.greader.reader.provider.ReaderManager;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.util.BundleItem;
import com.lorvivio.android.greader.reader.util.BundleUtils;
import com.lorvivio.android.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SubscribeBrowseBundleActivity extends AbstractListActivity {

	/**
	 * Intent extra key for the bundle id; it supplies the header title and, inside the background
	 * task, the bundle to parse.
	 */
	public static final String EXTRA_BUNDLE_ID = "bundle_id";

	public ArrayList<BundleItem.Subscription> mFeeds = new ArrayList<BundleItem.Subscription>();

	public FeedsAdapter mAdapter;

	final Handler mHandler = new Handler();

	/**
	 * Uids of subscribed feeds in the "feed/" + url form that getView compares against. It is
	 * synchronized because SubscribeTask adds to it on a worker thread while getView reads it on
	 * the UI thread.
	 */
	private Set<String> mLinkedFeeds = Collections.synchronizedSet(new HashSet<String>());

	protected ProgressDialog mBusy;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, true);

		setContentView(R.layout.subscribe_browse_bundle);

		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		String bundleId = getIntent().getStringExtra(EXTRA_BUNDLE_ID);
		((TextView) findViewById(R.id.title)).setText(bundleId);
		((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.ic_bundle);

		mAdapter = new FeedsAdapter(this, R.layout.subscribe_list_row, mFeeds);

		Context c = getApplicationContext();
		// The set is filled before any row is drawn; without this, feeds already subscribed would
		// show an active add button.
		ArrayList<Subscription> subList = ReaderManager.getSubs(c);
		for (Subscription sub : subList) {
			mLinkedFeeds.add(sub.uid);
		}

		// start task
		new GetSubscriptionsTask().execute();
	}

	public class FeedsAdapter extends ArrayAdapter<BundleItem.Subscription> {
		public ArrayList<BundleItem.Subscription> items;

		public FeedsAdapter(Context context, int textViewResourceId, ArrayList<BundleItem.Subscription> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.subscribe_browse_feed_row, null);
			}

			// Rows are recycled through convertView, so the branches below set the button image
			// and enabled state again for each feed instead of keeping a previous feed's look.
			final BundleItem.Subscription f = items.get(position);
			if (f != null) {
				((TextView) v.findViewById(R.id.name)).setText(f.title);

				RemoteImageView icon = ((RemoteImageView) v.findViewById(R.id.icon));
				if (f.image != null) {
					icon.loadImage(f.image, ReaderAPI.CACHE_IMAGE_PATH, true);
				} else {
					icon.setImageResource(R.drawable.ic_bundle);
				}

				ImageView button = ((ImageView) v.findViewById(R.id.add));

				// A feed counts as subscribed when its URL with a "feed/" prefix equals a stored
				// uid, e.g. url U matches uid "feed/U".
				if (mLinkedFeeds.contains("feed/" + f.url)) {
					button.setImageResource(R.drawable.btn_add_gray);
					button.setEnabled(false);
				} else {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							subscribeFeed(v, f.title, f.url);
						}
					});
					button.setImageResource(R.drawable.btn_add);
					button.setEnabled(true);
				}
			}
			return v;
		}
	}

	private void subscribeFeed(View v, String title, String url) {
		new SubscribeTask().execute(title, url);
	}

	private class GetSubscriptionsTask extends AsyncTask<Void, Void, Void> {
		public ArrayList<BundleItem.Subscription> newList = new ArrayList<BundleItem.Subscription>();

		protected void onPreExecute() {
			mFeeds.clear();
		}

		protected Void doInBackground(Void... params) {
			try {
				String bundleId = getIntent().getStringExtra(EXTRA_BUNDLE_ID);

				// Parsing runs here, off the UI thread; the result waits in newList and only
				// replaces mFeeds in onPostExecute on the UI thread.
				newList = BundleUtils.parseSubscription(bundleId);
			} catch (Exception e) {
				mFeeds.clear();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			mAdapter = null;

			if (mAdapter == null) {
				// The new adapter is built directly over the new list, so mFeeds and the adapter's
				// backing list are the same object.
				mFeeds = newList;

				mAdapter = new FeedsAdapter(SubscribeBrowseBundleActivity.this, R.layout.subscribe_list_row, mFeeds);
				setListAdapter(mAdapter);
			}

			findViewById(R.id.loading).setVisibility(View.GONE);
			findViewById(R.id.empty_message).setVisibility(View.GONE);
		}
	};

	private class SubscribeTask extends AsyncTask<String, Void, Void> {

		protected void onPreExecute() {
			mBusy = ProgressDialog.show(SubscribeBrowseBundleActivity.this, null, getText(R.string.msg_subscribe_feed_running), true, true);
		}

		protected Void doInBackground(String... params) {
			Context c = getApplicationContext();
			try {
				String title = params[0];
				String url = params[1];

				long time = System.currentTimeMillis();

				ReaderManager rman = ReaderManager.newInstance(c);
				rman.subscribeFeed(title, url, time);
				// The uid is recorded right after the subscribe call and before the syncs, so the
				// row shows as subscribed on redraw even if a later sync step throws.
				mLinkedFeeds.add("feed/" + url);

				rman.syncSubLists(time);

				// Looks up the newly synced subscription by its uid so its items can be fetched.
				Subscription sub = Subscription.getSubBy(c, "uid", "feed/" + url, false);
				rman.syncSubItems(sub, time, false, 20);
			} catch (Exception e) {
				ReaderHelper.showToast(c, e.getLocalizedMessage());
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Redraws the rows so getView sees the new uid and grays out the button.
			mAdapter.notifyDataSetChanged();

			if (mBusy != null && mBusy.isShowing())
				mBusy.dismiss();
		}
	};
}
