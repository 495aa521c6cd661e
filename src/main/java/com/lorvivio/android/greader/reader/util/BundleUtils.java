/*
 * Keeps the service's bundle catalogue in a JSON file under the app folder. downloadBundle fills
 * it, hasBundleLocal and deleteBundleLocal check and remove it, and the parse methods read it into
 * BundleItem objects. parseSubscription can also read a raw resource with the same layout. The
 * file must exist before any parse, or the Scanner throws an IOException.
 */
package com.lorvivio.android.greader.reader.util;

import android.content.Context;

import com.lorvivio.android.greader.reader.Prefs;
import com.lorvivio.android.greader.reader.ReaderAPI;
import com.lorvivio.android.greader.reader.ReaderApplication;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's bundle catalogue: downloaded once into local storage and read from there.
 */
public class BundleUtils {

	/**
	 * Every method builds the same path, so they all share the one cached file.
	 */
	private static File localFile() {
		return new File(ReaderAPI.APP_PATH, "bundles.json");
	}

	public static boolean hasBundleLocal() {
		return localFile().exists();
	}

	public static void deleteBundleLocal() {
		localFile().delete();
	}

	/**
	 * Fetches the catalogue from the service; false when it cannot be had.
	 */
	public static boolean downloadBundle() {
		try {
			// Because IOUtilities.download renames its partial file only at the end, a failed
			// fetch leaves any earlier catalogue in place.
			IOUtilities.download(Prefs.getServerUrl(ReaderApplication.getContext()) + "/reader/bundles?output=json", localFile());
			return true;
		} catch (IOException e) {
			// Only an IOException becomes false; runtime exceptions still propagate.
			return false;
		}
	}

	private static JSONArray bundles() throws IOException, JSONException {
		return bundles(new Scanner(localFile(), "UTF-8"));
	}

	private static JSONArray bundles(Scanner scanner) throws JSONException {
		try {
			// The delimiter matches only at the start of input, so next() returns the whole text
			// as one token; an empty source makes next() throw NoSuchElementException.
			return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("bundles");
		} finally {
			// Closing the Scanner also closes the file or resource stream it reads.
			scanner.close();
		}
	}

	public static ArrayList<BundleItem> parseBundles() throws IOException, JSONException {
		ArrayList<BundleItem> list = new ArrayList<BundleItem>();
		JSONArray bundles = bundles();
		for (int i = 0; i < bundles.length(); i++) {
			JSONObject o = bundles.getJSONObject(i);
			BundleItem bundle = new BundleItem();
			// An id or title that is missing throws a JSONException for the whole list, while a
			// missing image is just null.
			bundle.uid = o.getString("id");
			bundle.title = o.getString("title");
			bundle.image = o.optString("image", null);
			bundle.subscriptions = feeds(o);
			list.add(bundle);
		}
		return list;
	}

	/**
	 * The feeds of the bundle with this id; url is the feed's address, uid "feed/" + url.
	 */
	public static ArrayList<BundleItem.Subscription> parseSubscription(String bundleId) throws IOException, JSONException {
		// The whole catalogue is read again on each call.
		return feeds(bundles(), bundleId);
	}

	/**
	 * The feeds of the bundle with this id in a raw resource of the catalogue's form.
	 */
	public static ArrayList<BundleItem.Subscription> parseSubscription(Context c, int rawResId, String bundleId) throws JSONException {
		return feeds(bundles(new Scanner(c.getResources().openRawResource(rawResId), "UTF-8")), bundleId);
	}

	private static ArrayList<BundleItem.Subscription> feeds(JSONArray bundles, String bundleId) throws JSONException {
		// The first bundle whose id matches wins; with no match the caller gets an empty list, not
		// null.
		for (int i = 0; i < bundles.length(); i++)
			if (bundles.getJSONObject(i).getString("id").equals(bundleId))
				return feeds(bundles.getJSONObject(i));
		return new ArrayList<BundleItem.Subscription>();
	}

	private static ArrayList<BundleItem.Subscription> feeds(JSONObject bundle) throws JSONException {
		ArrayList<BundleItem.Subscription> list = new ArrayList<BundleItem.Subscription>();
		JSONArray feeds = bundle.getJSONArray("subscriptions");
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject o = feeds.getJSONObject(i);
			BundleItem.Subscription sub = new BundleItem.Subscription();
			sub.uid = o.getString("streamId");
			// The first five characters are dropped, on the expectation that streamId starts with
			// "feed/"; for example, "feed/abc" gives the url "abc".
			sub.url = sub.uid.substring("feed/".length());
			sub.title = o.getString("title");
			sub.image = o.optString("iconUrl", null);
			// A missing featured flag reads as false.
			sub.isFeatured = o.optBoolean("featured");
			list.add(sub);
		}
		return list;
	}
}
