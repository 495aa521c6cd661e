/*
 * Defines what a reader service client must offer. Subclasses supply the raw HTTP GET and POST
 * response streams plus the login, subscription, tag and item operations, and this base class
 * wraps those streams in UTF-8 readers. The constructor builds one DefaultHttpClient per instance
 * and keeps the Context for subclasses. List operations do not return their results: they hand
 * them to caller-supplied handler interfaces. The item handlers also supply the query parameters
 * (start time, direction, stream uid, limit, read filter), and Unread carries one stream's unread
 * count and newest timestamp.
 */
package com.lorvivio.android.greader.reader;

import android.content.Context;

import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.util.ListItem;
import com.lorvivio.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class ReaderClient {
	/**
	 * Receives the subscription list produced by handleSubList; it may throw ReaderException to
	 * abort the handling.
	 */
	public interface SubListHandler {
		public void subscriptions(List<Subscription> subs) throws ReaderException;
	}

	public interface TagListHandler {
		public void tags(List<Tag> tags) throws ReaderException;
	}

	public interface RecommendationListHandler {
		public void recommendationList(ArrayList<ListItem> recommendationList) throws ReaderException;
	}

	/**
	 * Serves two roles: its getters describe the item query (start time, newer or older, stream,
	 * limit, read filter, excluded subscriptions), and items receives each result list.
	 * requestStop gives the handler a way to report that it wants no more results.
	 */
	public interface ItemListHandler {

		public long getStartTime();

		public boolean isNewer();

		public String getSubUid();

		public boolean isContinuation();

		public int getLimit();

		public boolean isExcludeRead();

		public List<String> excludeSubs();

		public void items(List<Item> items) throws ReaderException;

		public boolean requestStop();

	}

	/**
	 * Works like ItemListHandler but receives only item uid strings. It has no continuation flag,
	 * no subscription exclusions and no stop request.
	 */
	public interface ItemIdListHandler {

		public long getStartTime();

		public boolean isNewer();

		public String getSubUid();

		public int getLimit();

		public boolean isExcludeRead();

		public void items(List<String> itemUids) throws ReaderException;

	}

	public interface UnreadCountHandler {
		public void unreadCounts(List<Unread> unreadCounts) throws ReaderException;
	}

	/**
	 * Mutable holder for one stream's unread count; the fields are public and the getters simply
	 * return them.
	 */
	public static class Unread {
		public String id;

		public int count;

		public long newestTime;

		public Unread() {
		}

		public Unread(String id, int count, long newestTime) {
			this.id = id;
			this.count = count;
			this.newestTime = newestTime;
		}

		public String getId() {
			return id;
		}

		public int getCount() {
			return count;
		}

		public long getNewestTime() {
			return newestTime;
		}
	}

	/**
	 * Given through the constructor and kept for subclasses, which need it for platform access.
	 */
	protected final Context context;

	/**
	 * Not final, so a subclass may replace the client that the constructor created.
	 */
	protected DefaultHttpClient client;

	/**
	 * Each client instance gets its own HTTP client at construction time.
	 */
	public ReaderClient(Context context) {
		this.context = context;
		this.client = Utils.createHttpClient();
	}

	/**
	 * Handle HTTP GET response with a UTF-8 Reader
	 * 
	 * @param uri
	 * @return the reader, or null if there is no response stream
	 * @throws IOException
	 * @throws ReaderException
	 */
	public Reader doGetReader(String uri) throws IOException, ReaderException {
		InputStream is;
		is = doGetInputStream(uri);
		// A null stream from the subclass becomes a null reader, so callers test for a missing
		// response body with a single null check.
		if (is == null) return null;
		// Decodes the body as UTF-8 whatever charset the server declares; closing the reader also
		// closes the underlying stream.
		return new InputStreamReader(is, "UTF-8");
	}

	/**
	 * Handle HTTP POST response with a UTF-8 Reader
	 * 
	 * @param uri
	 * @param params
	 * @return
	 * @throws IOException
	 * @throws ReaderException
	 */
	public Reader doPostReader(String uri, List<NameValuePair> params) throws IOException,
			ReaderException {
		// Wraps the POST response stream in a UTF-8 reader in the same way as the GET path.
		return new InputStreamReader(doPostInputStream(uri, params), "UTF-8");
	}

	/**
	 * Handle HTTP GET response with a stream
	 * 
	 * @param uri
	 * @return
	 * @throws IOException
	 * @throws ReaderException
	 */
	public abstract InputStream doGetInputStream(String uri) throws IOException, ReaderException;

	/**
	 * Handle HTTP POST response with a stream
	 * 
	 * @param uri
	 * @param params
	 * @return
	 * @throws IOException
	 * @throws ReaderException
	 */
	public abstract InputStream doPostInputStream(String uri, List<NameValuePair> params)
			throws IOException, ReaderException;

	/**
	 * Login state, credentials and logout are left wholly to the subclass.
	 */
	public abstract boolean isLogined();

	public abstract boolean login() throws IOException, ReaderException;

	public abstract boolean login(String email, String password, boolean createAccount) throws IOException,
			ReaderException;

	public abstract void logout(boolean hard);

	public abstract String getLoginId();

	public abstract byte[] getFavicon(Subscription sub) throws IOException, ReaderException;

	public abstract ArrayList<ListItem> handleFeedFinder(String q, int option, int limit) throws IOException,
			ReaderException;

	public abstract boolean disableTag(String uid, String title) throws IOException, ReaderException;

	public abstract boolean renameTag(String uid, String label, String newLabel) throws IOException, ReaderException;

	public abstract boolean editSubscription(String uid, String title, String add, int action, long enabled) throws IOException,
			ReaderException;

	/**
	 * Each handle* method takes a handler and a newerThan timestamp, and delivers its results by
	 * calling the handler rather than by returning them.
	 */
	public abstract void handleSubList(SubListHandler h, long newerThan) throws IOException,
			ReaderException;

	public abstract void handleTagList(TagListHandler h, long newerThan) throws IOException,
			ReaderException;

	public abstract void handleItemList(ItemListHandler h, long newerThan) throws IOException,
			ReaderException;

	public abstract void handleItemIdList(ItemIdListHandler h, long newerThan) throws IOException,
			ReaderException;

	public abstract boolean editItemTag(String[] uids, String[] add, String[] remove,
			String[] readTags) throws IOException, ReaderException;

	public abstract boolean markAsRead(String uid, String subUid) throws IOException, ReaderException;

	public abstract boolean markAsUnread(String uid, String subUid) throws IOException, ReaderException;

	/**
	 * Batch forms of the single-item read markers; the uid and subscription arrays are passed
	 * together.
	 */
	public abstract boolean markAsRead(String[] uids, String[] subUids) throws IOException, ReaderException;

	public abstract boolean markAsUnread(String[] uids, String[] subUids) throws IOException, ReaderException;

	public abstract boolean markAllAsRead(String streamUid, String oldestItem, long newestItem) throws IOException,
			ReaderException;

	public abstract void handleUnreadCount(UnreadCountHandler h, long newerThan) throws IOException,
			ReaderException;

	public abstract void handleRecommandationList(RecommendationListHandler h) throws IOException,
			ReaderException;

}
