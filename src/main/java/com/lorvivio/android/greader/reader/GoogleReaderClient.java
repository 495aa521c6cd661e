/*
 * Speaks the reader service's HTTP API. Each call builds an api/0 address with url and sends it
 * through execute, which attaches the stored auth token and turns an error status into a
 * ReaderException or a request to resend. The JSON answer is parsed into Subscription, Tag,
 * Unread, Item or ListItem objects and handed to the caller's handler. POSTs go through
 * doPostInputStream, which adds a cached edit token and fetches it again once when the service
 * rejects it. The auth token lives in Prefs and so outlasts this object, while the edit token is
 * held only in mEditToken.
 */
package com.lorvivio.android.greader.reader;

import android.content.Context;
import android.net.Uri;

import com.lorvivio.android.greader.reader.provider.Item;
import com.lorvivio.android.greader.reader.provider.Subscription;
import com.lorvivio.android.greader.reader.provider.Tag;
import com.lorvivio.android.util.ListItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Reader API: ClientLogin, then api/0 calls with the auth token, and an edit token on
 * every POST. The service address is Prefs.getServerUrl. The handlers' newerThan is not sent:
 * the item handlers bound their own fetches.
 */
public class GoogleReaderClient extends ReaderClient {

	/**
	 * Stream and tag ids in the "user/-/" form that norm produces, so ids taken from answers
	 * compare equal to these once normalized.
	 */
	public static final String STATE = "user/-/state/com.google/";
	public static final String READ = STATE + "read";
	public static final String STARRED = STATE + "starred";
	public static final String KEPT_UNREAD = STATE + "kept-unread";
	public static final String READING_LIST = STATE + "reading-list";
	public static final String LABEL = "user/-/label/";
	/**
	 * Prefix of full item ids: toItem strips everything up to the last slash, and editItemTag puts
	 * this prefix back in front of the uid.
	 */
	private static final String ITEM = "tag:google.com,2005:reader/item/";
	/**
	 * Appended to the server address by url; for example, url(API + "token") gives the server URL
	 * followed by /reader/api/0/token.
	 */
	private static final String API = "/reader/api/0/";

	/**
	 * editSubscription actions. REMOVE_LABEL takes the label given as add off the
	 * subscription.
	 */
	public static final int SUBSCRIBE = 1;
	public static final int UNSUBSCRIBE = 2;
	public static final int EDIT = 3;
	public static final int REMOVE_LABEL = 4;

	/**
	 * Cached edit token for POSTs. Null means the next POST fetches one; sign-in, sign-out and a
	 * bad-token answer all set it back to null.
	 */
	private String mEditToken;

	public GoogleReaderClient(Context context) {
		super(context);
	}

	private String url(String path) {
		// The server address is read from Prefs on every call, so a changed address applies to the
		// next request without a new client.
		return Prefs.getServerUrl(context) + path;
	}

	private static String enc(String s) {
		try {
			// UTF-8 is always supported. UnsupportedEncodingException is an IOException, and it is
			// wrapped as unchecked so callers need not declare it.
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ids of the signed-in user ("user/1234/...") in the "user/-/" form the app stores.
	 */
	static String norm(String id) {
		// Only the leading numeric user part is replaced: "user/1234/label/news" becomes
		// "user/-/label/news", while "feed/abc" comes back unchanged.
		return id.replaceFirst("^user/\\d+/", "user/-/");
	}

	// ==========================================================================================
	// HTTP
	// ==========================================================================================

	/**
	 * Sends the request with the auth token. Null asks the caller to build the request again and
	 * send it once more: after a 401 that a new sign-in with the stored account mended, or a
	 * stale edit token. Any other error status is a ReaderException.
	 */
	private HttpResponse execute(HttpRequestBase request, boolean retry) throws IOException, ReaderException {
		String auth = Prefs.getAuthToken(context);
		// With no stored token the request goes out without the header, and the resulting 401
		// leads to the sign-in below.
		if (auth != null)
			request.setHeader("Authorization", "GoogleLogin auth=" + auth);
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// Any status below 400 is returned as is, with its body left unread for the caller.
		if (status < 400)
			return response;
		// Reading the body consumes the error entity and supplies the exception text; for example,
		// status 500 with body "Error" becomes "500 Error".
		String message = EntityUtils.toString(response.getEntity()).trim();
		// login() is tried only on the first send. If it fails, or no account is stored, the 401
		// falls through to the exception.
		if (retry && status == 401 && login())
			return null;
		// Clearing mEditToken makes the resend in doPostInputStream fetch a fresh token.
		if (retry && status == 400 && response.containsHeader("X-Reader-Google-Bad-Token")) {
			mEditToken = null;
			return null;
		}
		throw new ReaderException(status + " " + message);
	}

	@Override
	public InputStream doGetInputStream(String uri) throws IOException, ReaderException {
		// The second send passes retry false, so execute either returns a response or throws, and
		// at most two GETs go out.
		HttpResponse response = execute(new HttpGet(uri), true);
		if (response == null)
			response = execute(new HttpGet(uri), false);
		return response.getEntity().getContent();
	}

	/**
	 * Adds the edit token. A stale token is fetched anew and the request sent once more.
	 */
	@Override
	public InputStream doPostInputStream(String uri, List<NameValuePair> params) throws IOException, ReaderException {
		HttpResponse response = null;
		// The loop repeats only when execute returns null, which can happen only on attempt 0.
		// Attempt 1 either gets a response or throws, so at most two POSTs are sent.
		for (int attempt = 0; response == null; attempt++) {
			// The list is copied on each attempt, so the caller's list is never changed and the
			// first attempt's token is not sent again.
			List<NameValuePair> all = new ArrayList<NameValuePair>(params);
			// Called inside the loop so that a second attempt carries a freshly fetched token.
			// Both a 401 mended by login and a bad-token answer set mEditToken to null.
			all.add(new BasicNameValuePair("T", getEditToken()));
			HttpPost post = new HttpPost(uri);
			post.setEntity(new UrlEncodedFormEntity(all, "UTF-8"));
			response = execute(post, attempt == 0);
		}
		return response.getEntity().getContent();
	}

	private String getEditToken() throws IOException, ReaderException {
		if (mEditToken == null)
			mEditToken = text(doGetReader(url(API + "token"))).trim();
		return mEditToken;
	}

	private static String text(Reader reader) throws IOException {
		StringBuilder b = new StringBuilder();
		char[] buf = new char[4096];
		try {
			// read returns -1 at the end of the stream. The reader is closed even when reading
			// throws.
			for (int n; (n = reader.read(buf)) > 0;)
				b.append(buf, 0, n);
		} finally {
			reader.close();
		}
		return b.toString();
	}

	private JSONObject getJson(String uri) throws IOException, ReaderException {
		// The whole body is read into memory before parsing. A body that is not a JSON object
		// becomes a ReaderException naming the address.
		String text = text(doGetReader(uri));
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new ReaderException("unreadable answer from " + uri, e);
		}
	}

	/**
	 * Posts the name/value pairs (null values left out); true when the service answers OK.
	 */
	private boolean post(String call, String... pairs) throws IOException, ReaderException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// pairs must alternate name and value, so the count must be even; for example, ("s",
		// "feed/a", "t", null) sends only s=feed/a.
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		// Any answer other than OK after trimming, such as an empty body, gives false rather than
		// an exception.
		return "OK".equals(text(doPostReader(url(API + call), params)).trim());
	}

	// ==========================================================================================
	// ACCOUNT
	// ==========================================================================================

	@Override
	public boolean isLogined() {
		// Only checks that a token is stored; the service does not judge it until a request gets a
		// 401.
		return Prefs.getAuthToken(context) != null;
	}

	/**
	 * Signs in again with the stored account; false when there is none or it is refused.
	 */
	@Override
	public boolean login() throws IOException, ReaderException {
		String email = Prefs.getAccountEmail(context);
		// createAccount is false because the account is already stored.
		return email != null && login(email, Prefs.getAccountPassword(context), false);
	}

	/**
	 * ClientLogin. A refused account gives false. createAccount keeps the account in Prefs, so
	 * later sign-ins need not ask.
	 */
	@Override
	public boolean login(String email, String password, boolean createAccount) throws IOException, ReaderException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Email", email));
		params.add(new BasicNameValuePair("Passwd", password));
		params.add(new BasicNameValuePair("service", "reader"));
		params.add(new BasicNameValuePair("accountType", "GOOGLE"));
		// Sent through client directly rather than execute, so no auth header is added and a
		// failure here cannot start another sign-in.
		HttpPost post = new HttpPost(url("/accounts/ClientLogin"));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = client.execute(post);
		// The body is read before the status check so it can go into the exception message.
		String body = EntityUtils.toString(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		// A 403 means the credentials were refused and gives false; any other status but 200
		// throws.
		if (status == 403)
			return false;
		if (status != 200)
			throw new ReaderException(status + " " + body.trim());
		// The answer is a set of name=value lines, and only the Auth line is used; for example,
		// "Auth=abc" stores "abc".
		for (String line : body.split("\n")) {
			if (line.startsWith("Auth=")) {
				Prefs.setAuthToken(context, line.substring(5).trim());
				// Dropped so the next POST fetches an edit token under the new auth token.
				mEditToken = null;
				if (createAccount)
					Prefs.setAccount(context, email, password);
				return true;
			}
		}
		// A 200 answer without an Auth line is treated as an error, not as a refusal.
		throw new ReaderException("no auth token in the answer");
	}

	/**
	 * Drops the session; hard also forgets the stored account.
	 */
	@Override
	public void logout(boolean hard) {
		// Only local state changes; nothing is sent to the service.
		Prefs.setAuthToken(context, null);
		mEditToken = null;
		if (hard)
			Prefs.setAccount(context, null, null);
	}

	@Override
	public String getLoginId() {
		return Prefs.getAccountEmail(context);
	}

	// ==========================================================================================
	// LISTS
	// ==========================================================================================

	/**
	 * The icon of the subscription's site.
	 */
	@Override
	public byte[] getFavicon(Subscription sub) throws IOException, ReaderException {
		// Without a site address, the uid with its "feed/" prefix removed is used, since it holds
		// the feed address.
		String site = (sub.htmlUrl != null) ? sub.htmlUrl : sub.uid.substring("feed/".length());
		// Only the host name of the site is sent to the favicon service.
		InputStream in = doGetInputStream(url("/s2/favicons?domain=" + enc(String.valueOf(Uri.parse(site).getHost()))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			// The whole icon is copied into memory, and the stream is closed even when reading
			// fails.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	@Override
	public void handleSubList(SubListHandler h, long newerThan) throws IOException, ReaderException {
		try {
			JSONArray array = getJson(url(API + "subscription/list?output=json")).getJSONArray("subscriptions");
			List<Subscription> subs = new ArrayList<Subscription>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Subscription sub = new Subscription();
				sub.uid = o.getString("id");
				// A missing title falls back to the id, a missing htmlUrl to null, and missing
				// categories to an empty list.
				sub.title = o.optString("title", sub.uid);
				sub.htmlUrl = o.optString("htmlUrl", null);
				sub.categories = new ArrayList<String>();
				JSONArray categories = o.optJSONArray("categories");
				for (int j = 0; categories != null && j < categories.length(); j++)
					sub.categories.add(norm(categories.getJSONObject(j).getString("id")));
				subs.add(sub);
			}
			// The handler gets every subscription in one call after the whole array is parsed, so
			// one malformed entry aborts the list with nothing delivered.
			h.subscriptions(subs);
		} catch (JSONException e) {
			throw new ReaderException("unreadable subscription list", e);
		}
	}

	/**
	 * Labels (type Tag.TYPE_LABEL; the subscription list tells which are folders), starred and
	 * recommended. Other states are left out.
	 */
	@Override
	public void handleTagList(TagListHandler h, long newerThan) throws IOException, ReaderException {
		try {
			JSONArray array = getJson(url(API + "tag/list?output=json")).getJSONArray("tags");
			List<Tag> tags = new ArrayList<Tag>();
			for (int i = 0; i < array.length(); i++) {
				Tag tag = new Tag();
				tag.uid = norm(array.getJSONObject(i).getString("id"));
				// For example, "user/1234/label/news" becomes uid "user/-/label/news" with label
				// "news", and type keeps its default.
				if (tag.uid.startsWith(LABEL)) {
					tag.label = tag.uid.substring(LABEL.length());
				} else if (tag.uid.equals(STARRED) || tag.uid.endsWith("/itemrecs")) {
					// For example, STARRED gets the label "state/com.google/starred", and an id
					// ending in "/itemrecs" becomes TYPE_RECOMMENDED.
					tag.label = tag.uid.substring("user/-/".length());
					tag.type = tag.uid.equals(STARRED) ? Tag.TYPE_STARRED : Tag.TYPE_RECOMMENDED;
				} else {
					// Other ids, such as the read and reading-list states, are skipped.
					continue;
				}
				tags.add(tag);
			}
			h.tags(tags);
		} catch (JSONException e) {
			throw new ReaderException("unreadable tag list", e);
		}
	}

	@Override
	public void handleUnreadCount(UnreadCountHandler h, long newerThan) throws IOException, ReaderException {
		try {
			JSONArray array = getJson(url(API + "unread-count?output=json")).getJSONArray("unreadcounts");
			List<Unread> counts = new ArrayList<Unread>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// Timestamps arrive in microseconds and are cut to whole seconds; for example,
				// "5000000" gives 5, and a missing timestamp gives 0.
				counts.add(new Unread(norm(o.getString("id")), o.getInt("count"), Long.parseLong(o.optString(
						"newestItemTimestampUsec", "0")) / 1000000L));
			}
			h.unreadCounts(counts);
		} catch (JSONException e) {
			throw new ReaderException("unreadable unread counts", e);
		}
	}

	// ==========================================================================================
	// ITEMS
	// ==========================================================================================

	private String streamQuery(String stream, int limit, long startTime, boolean newer, boolean excludeRead) {
		// limit is sent as n, the page size.
		StringBuilder b = new StringBuilder("output=json&n=").append(limit);
		if (stream != null)
			b.append("&s=").append(enc(stream));
		// startTime is in milliseconds and is sent in seconds. For example, 90000 gives "&ot=90"
		// when newer is true and "&nt=90" when it is false; a value of 0 or less sends no bound.
		if (startTime > 0)
			b.append(newer ? "&ot=" : "&nt=").append(startTime / 1000);
		// xt leaves out the items tagged read.
		if (excludeRead)
			b.append("&xt=").append(enc(READ));
		return b.toString();
	}

	/**
	 * Fetches pages of items of the handler's stream, newest first, newer or older than its start
	 * time, following the continuation while the handler asks for it. Items of the excluded
	 * subscriptions are left out.
	 */
	@Override
	public void handleItemList(ItemListHandler h, long newerThan) throws IOException, ReaderException {
		String continuation = null;
		List<String> excluded = h.excludeSubs();
		do {
			// The stream goes in the path here, so streamQuery gets null and adds no s parameter.
			String uri = url(API + "stream/contents/" + enc(h.getSubUid()) + "?"
					+ streamQuery(null, h.getLimit(), h.getStartTime(), h.isNewer(), h.isExcludeRead()));
			if (continuation != null)
				uri += "&c=" + enc(continuation);
			JSONObject answer = getJson(uri);
			try {
				JSONArray array = answer.getJSONArray("items");
				List<Item> items = new ArrayList<Item>();
				for (int i = 0; i < array.length(); i++) {
					Item item = toItem(array.getJSONObject(i));
					// Items are filtered after download, so a page can give the handler fewer
					// items than the limit, or none.
					if (excluded == null || !excluded.contains(item.subUid))
						items.add(item);
				}
				h.items(items);
			} catch (JSONException e) {
				throw new ReaderException("unreadable items", e);
			}
			// A missing continuation gives null and ends the loop after this page. The loop also
			// ends when the handler declines to continue or asks to stop.
			continuation = answer.optString("continuation", null);
		} while (continuation != null && h.isContinuation() && !h.requestStop());
	}

	private static Item toItem(JSONObject o) throws JSONException {
		Item item = new Item();
		String id = o.getString("id");
		// For example, ITEM followed by "00000000000000ff" gives the uid "00000000000000ff".
		item.uid = id.substring(id.lastIndexOf('/') + 1);
		item.title = o.optString("title", "");
		// optLong gives 0 when published is missing, and updated falls back to published.
		item.publishedTime = o.optLong("published");
		item.updatedTime = o.optLong("updated", item.publishedTime);
		item.author = o.optString("author", null);
		JSONArray alternate = o.optJSONArray("alternate");
		if (alternate != null && alternate.length() > 0)
			item.link = alternate.getJSONObject(0).optString("href", null);
		// Full content wins; the summary is used only when content is absent.
		JSONObject content = o.has("content") ? o.getJSONObject("content") : o.optJSONObject("summary");
		if (content != null)
			item.content = content.optString("content", null);
		JSONObject origin = o.optJSONObject("origin");
		if (origin != null)
			item.subUid = origin.optString("streamId", null);
		JSONArray enclosure = o.optJSONArray("enclosure");
		if (enclosure != null && enclosure.length() > 0) {
			item.media = enclosure.getJSONObject(0).optString("href", null);
			item.mediaType = enclosure.getJSONObject(0).optString("type", null);
		}
		item.categories = new ArrayList<String>();
		JSONArray categories = o.optJSONArray("categories");
		for (int i = 0; categories != null && i < categories.length(); i++) {
			// For example, "user/1234/state/com.google/read" normalizes to READ and sets read.
			// Labels are kept, and other states such as reading-list are dropped.
			String category = norm(categories.getString(i));
			if (category.equals(READ))
				item.read = true;
			else if (category.equals(STARRED))
				item.starred = true;
			else if (category.startsWith(LABEL))
				item.categories.add(category);
		}
		return item;
	}

	/**
	 * The uids (16 hex digits, as the app stores them) of the stream's items.
	 */
	@Override
	public void handleItemIdList(ItemIdListHandler h, long newerThan) throws IOException, ReaderException {
		try {
			JSONArray refs = getJson(url(API + "stream/items/ids?"
					+ streamQuery(h.getSubUid(), h.getLimit(), h.getStartTime(), h.isNewer(), h.isExcludeRead())))
					.getJSONArray("itemRefs");
			List<String> uids = new ArrayList<String>();
			for (int i = 0; i < refs.length(); i++)
				uids.add(String.format("%016x", Long.parseLong(refs.getJSONObject(i).getString("id"))));
			h.items(uids);
		} catch (JSONException e) {
			throw new ReaderException("unreadable item ids", e);
		}
	}

	/**
	 * Adds and removes tags on the items; streams, when given, are the items' subscriptions.
	 */
	@Override
	public boolean editItemTag(String[] uids, String[] add, String[] remove, String[] streams) throws IOException,
			ReaderException {
		List<String> pairs = new ArrayList<String>();
		// Each item gets an i pair, followed by its s pair when a stream is given at the same
		// index. A null stream entry is dropped by post.
		for (int i = 0; i < uids.length; i++) {
			pairs.add("i");
			pairs.add(ITEM + uids[i]);
			if (streams != null && i < streams.length) {
				pairs.add("s");
				pairs.add(streams[i]);
			}
		}
		// Every add and remove tag applies to all the listed items.
		for (int i = 0; add != null && i < add.length; i++) {
			pairs.add("a");
			pairs.add(add[i]);
		}
		for (int i = 0; remove != null && i < remove.length; i++) {
			pairs.add("r");
			pairs.add(remove[i]);
		}
		// For example, one uid "ab" with add {READ} and streams {"feed/x"} posts i=ITEM+"ab",
		// s=feed/x, a=READ.
		return post("edit-tag", pairs.toArray(new String[pairs.size()]));
	}

	@Override
	public boolean markAsRead(String uid, String subUid) throws IOException, ReaderException {
		return markAsRead(new String[] { uid }, new String[] { subUid });
	}

	@Override
	public boolean markAsUnread(String uid, String subUid) throws IOException, ReaderException {
		return markAsUnread(new String[] { uid }, new String[] { subUid });
	}

	@Override
	public boolean markAsRead(String[] uids, String[] subUids) throws IOException, ReaderException {
		// subUids are passed as streams, so they are matched to uids by index.
		return editItemTag(uids, new String[] { READ }, null, subUids);
	}

	/**
	 * Unread and kept unread, so the service does not mark them read by age.
	 */
	@Override
	public boolean markAsUnread(String[] uids, String[] subUids) throws IOException, ReaderException {
		// kept-unread is added and read removed in a single request.
		return editItemTag(uids, new String[] { KEPT_UNREAD }, new String[] { READ }, subUids);
	}

	/**
	 * Marks the stream's items read up to newestItem (ms). oldestItem is the title sent along,
	 * or null.
	 */
	@Override
	public boolean markAllAsRead(String streamUid, String oldestItem, long newestItem) throws IOException, ReaderException {
		// newestItem is turned from milliseconds into microseconds, so 2000 gives "2000000"; a
		// null oldestItem leaves t out.
		return post("mark-all-as-read", "s", streamUid, "t", oldestItem, "ts", String.valueOf(newestItem * 1000L));
	}

	// ==========================================================================================
	// EDITS
	// ==========================================================================================

	/**
	 * Subscribes, unsubscribes, retitles, or puts the subscription in (EDIT) or out of
	 * (REMOVE_LABEL) the folder given as add. enabled is not sent: the service keeps its own
	 * times.
	 */
	@Override
	public boolean editSubscription(String uid, String title, String add, int action, long enabled) throws IOException,
			ReaderException {
		// EDIT and REMOVE_LABEL both send "edit" and differ only in the key given to add.
		String ac = (action == SUBSCRIBE) ? "subscribe" : (action == UNSUBSCRIBE) ? "unsubscribe" : "edit";
		// For example, REMOVE_LABEL with add "user/-/label/news" sends r=user/-/label/news; a null
		// title or add is left out.
		return post("subscription/edit", "ac", ac, "s", uid, "t", title, (action == REMOVE_LABEL) ? "r" : "a", add);
	}

	@Override
	public boolean disableTag(String uid, String title) throws IOException, ReaderException {
		// A null title leaves t out.
		return post("disable-tag", "s", uid, "t", title);
	}

	@Override
	public boolean renameTag(String uid, String label, String newLabel) throws IOException, ReaderException {
		// newLabel is a bare name and is made into a label id: "news" becomes "user/-/label/news".
		return post("rename-tag", "s", uid, "t", label, "dest", LABEL + newLabel);
	}

	// ==========================================================================================
	// DIRECTORY
	// ==========================================================================================

	/**
	 * Feeds whose title or address holds q, limit a page, option the page number.
	 */
	@Override
	public ArrayList<ListItem> handleFeedFinder(String q, int option, int limit) throws IOException, ReaderException {
		// option counts pages from 0; for example, option 2 with limit 20 asks for start=40 and
		// n=20.
		JSONObject answer = getJson(url(API + "feed-finder?output=json&q=" + enc(q) + "&start=" + (option * limit) + "&n=" + limit));
		try {
			return toListItems(answer.getJSONArray("items"), "description");
		} catch (JSONException e) {
			throw new ReaderException("unreadable feed list", e);
		}
	}

	@Override
	public void handleRecommandationList(RecommendationListHandler h) throws IOException, ReaderException {
		JSONObject answer = getJson(url(API + "recommendation/list?output=json"));
		try {
			// Recommendations take their text from snippet, while feed-finder results take it from
			// description.
			h.recommendationList(toListItems(answer.getJSONArray("recs"), "snippet"));
		} catch (JSONException e) {
			throw new ReaderException("unreadable recommendations", e);
		}
	}

	private static ArrayList<ListItem> toListItems(JSONArray array, String contentKey) throws JSONException {
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// streamId must be present and start with "feed/"; the rest is passed as the second
			// constructor argument. A missing streamId throws JSONException, which the callers
			// report as ReaderException.
			ListItem item = new ListItem(o.optString("title", ""), o.getString("streamId").substring("feed/".length()));
			item.content = o.optString(contentKey, null);
			item.image = o.optString("iconUrl", null);
			list.add(item);
		}
		return list;
	}
}
