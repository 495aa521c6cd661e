/*
 * Lists the available feed bundles, narrows them to those whose title starts with the typed text,
 * and opens SubscribeBrowseBundleActivity for the tapped bundle. GetBundleSourcesTask downloads
 * bundle data only when no local copy exists, parses it off the UI thread and installs a new
 * FeedsAdapter. The update button deletes the local copy first, so the next run downloads again.
 * Each change in the query field is passed to the adapter's filter, which builds the matching list
 * on a worker thread and republishes it into the adapter.
 */
package com.lorvivio.android.greader.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.greader.reader.R;
import com.lorvivio.android.greader.reader.util.BundleItem;
import com.lorvivio.android.greader.reader.util.BundleUtils;

import java.util.ArrayList;

public class SubscribeBrowseFragment extends ListFragment implements View.OnClickListener {

	public ArrayList<BundleItem> mFeeds = new ArrayList<BundleItem>();

	public FeedsAdapter mAdapter;

	public TextView mQueryText;

	final Handler mHandler = new Handler();

	protected ProgressDialog mBusy;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.subscribe_browse, container, false);

		mQueryText = ((AutoCompleteTextView) v.findViewById(R.id.query));
		mQueryText.addTextChangedListener(filterTextWatcher);
		v.findViewById(R.id.update).setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);
		getListView().setTextFilterEnabled(true);

		// start task
		new GetBundleSourcesTask().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), SubscribeBrowseBundleActivity.class);
		// getView stored the bundle's uid as the row view's tag, so the tapped view itself carries
		// the id handed to the next screen.
		intent.putExtra(SubscribeBrowseBundleActivity.EXTRA_BUNDLE_ID, (String) v.getTag());
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the watcher added in onCreateView so text changes after destruction no longer
		// reach the adapter.
		mQueryText.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update:
			// Once the local copy is gone, hasBundleLocal reports false, so the task below
			// downloads fresh data instead of reparsing the old file.
			BundleUtils.deleteBundleLocal();
			new GetBundleSourcesTask().execute();
			break;
		default:
			break;
		}
	}

	public class FeedsAdapter extends ArrayAdapter<BundleItem> {

		public ArrayList<BundleItem> items;
		public ArrayList<BundleItem> filtered;
		private Filter filter;

		/**
		 * The ArrayAdapter is backed by the passed list itself, which publishResults clears and
		 * refills. items is a separate copy, so the full unfiltered set survives those clears and
		 * every filter pass can start from it.
		 */
		public FeedsAdapter(Context context, int textViewResourceId, ArrayList<BundleItem> items) {
			super(context, textViewResourceId, items);
			this.filtered = items;
			this.items = new ArrayList<BundleItem>(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.subscribe_browse_bundle_row, null);
			}

			try {
				// Reads from filtered rather than the adapter's own list; after publishResults
				// both hold the same entries. Any failure leaves the row as inflated or recycled.
				BundleItem f = filtered.get(position);
				if (f != null) {
					((TextView) v.findViewById(R.id.name)).setText(f.title);
					v.setTag(f.uid);
				}
			} catch (Exception e) {
			}

			return v;
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new BundleNameFilter();
			}
			return filter;
		}

		private class BundleNameFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching is case-insensitive and by title prefix: typing "te" keeps "Tech News"
				// but not "Latest".
				String filterString = constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();
				if (filterString != null && filterString.toString().length() > 0) {
					ArrayList<BundleItem> filt = new ArrayList<BundleItem>();
					ArrayList<BundleItem> lItems = new ArrayList<BundleItem>();
					// This runs on the filter's worker thread, so items is copied under a lock and
					// the loop then works only on that private copy.
					synchronized (this) {
						lItems.addAll(items);
					}
					int l = lItems.size();
					for (int i = 0; i < l; i++) {
						BundleItem m = lItems.get(i);
						if (m.title.toLowerCase().startsWith(filterString.toString()))
							filt.add(m);
					}
					results.count = filt.size();
					results.values = filt;
				} else {
					// An empty query returns the full copy, which brings every bundle back.
					synchronized (this) {
						results.values = items;
						results.count = items.size();
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. The adapter's backing list is emptied and refilled with
				// the matches, so its count and items agree with filtered.
				filtered = (ArrayList<BundleItem>) results.values;
				notifyDataSetChanged();
				clear();
				int l = filtered.size();
				for (int i = 0; i < l; i++)
					add(filtered.get(i));
				notifyDataSetInvalidated();
			}
		}
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mAdapter != null) {
				mAdapter.getFilter().filter(s);
			}
		}

	};

	private class GetBundleSourcesTask extends AsyncTask<Void, Void, Void> {
		public ArrayList<BundleItem> newList = new ArrayList<BundleItem>();

		protected void onPreExecute() {
			mFeeds.clear();
		}

		protected Void doInBackground(Void... params) {
			if (getActivity() != null) {
				boolean exists = true;
				try {
					// Downloads only when no local copy exists; if downloadBundle returns false,
					// parsing is skipped and newList stays empty.
					if (!BundleUtils.hasBundleLocal()) {
						exists = BundleUtils.downloadBundle();
					}
					if (exists) {
						newList = BundleUtils.parseBundles();
					}
				} catch (Exception e) {
					mFeeds.clear();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the task ran, and without an activity
			// there is no context for the adapter or views.
			if (getActivity() != null) {
				mAdapter = null;

				if (mAdapter == null) {
					mFeeds = newList;

					mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
					setListAdapter(mAdapter);
				}

				// Both placeholder views are hidden after every load, including one that yields an
				// empty list.
				getView().findViewById(R.id.loading).setVisibility(View.GONE);
				getView().findViewById(R.id.empty_message).setVisibility(View.GONE);

				if (mBusy != null && mBusy.isShowing())
					mBusy.dismiss();
			}
		}
	};
}
