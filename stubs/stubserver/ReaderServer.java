// Stand-in for the reader service (a Google Reader-style API), which cannot be had: a small
// working server on the JDK's com.sun.net.httpserver, with its feed directory (feed finder,
// recommendations, bundle catalogue). It keeps its state in memory, seeded from
// a JSON file (accounts, feeds with items, labels, pages and media), and computes every answer
// from that state and the request. Tests start it in-process on 127.0.0.1, port 0; standalone:
//   java -cp target/classes stubserver.ReaderServer PORT stubs/reader-seed.json
// With listenAsServices it also stands in for the fixed addresses the app calls (Instapaper's
// and Read It Later's add calls, the online feed search): it answers on 127.0.0.1:443 with its
// own certificate and on 127.0.0.1:80, and runs point those host names at this machine
// (stubs/hosts, stubs/stub-server.p12 in pom.xml).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReaderServer implements HttpHandler {

	public static final String READ = "user/-/state/com.google/read";
	public static final String STARRED = "user/-/state/com.google/starred";
	public static final String KEPT_UNREAD = "user/-/state/com.google/kept-unread";
	public static final String READING_LIST = "user/-/state/com.google/reading-list";
	public static final String ITEMRECS = "user/-/state/com.google/itemrecs";
	public static final String LABEL = "user/-/label/";
	private static final String ITEM = "tag:google.com,2005:reader/item/";
	private static final String API = "/reader/api/0/";

	public static class Feed {
		public String id, title, htmlUrl;
		int color;
		public final List<Entry> items = new ArrayList<Entry>();
	}

	public static class Entry {
		public long num;
		public Feed feed;
		public String title, link, author, content, enclosure, enclosureType;
		public long published, updated;

		public String hex() {
			return String.format("%016x", num);
		}
	}

	public static class Sub {
		public String title;
		public final Set<String> labels = new TreeSet<String>();
	}

	public static class Account {
		public String email, password, token, editToken;
		public final LinkedHashMap<String, Sub> subs = new LinkedHashMap<String, Sub>();
		public final Set<Long> read = new HashSet<Long>(), starred = new HashSet<Long>(), keptUnread = new HashSet<Long>();
		public final Map<Long, Set<String>> itemLabels = new HashMap<Long, Set<String>>();
		public final Set<String> labels = new TreeSet<String>();
	}

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final String base;
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final LinkedHashMap<String, Feed> feeds = new LinkedHashMap<String, Feed>();
	private final Map<Long, Entry> entries = new HashMap<Long, Entry>();
	private final Map<String, String> pages = new HashMap<String, String>();
	private final Map<String, Map<String, Object>> media = new HashMap<String, Map<String, Object>>();
	private Map<String, Object> services;
	private List<Map<String, Object>> bundles;
	/**
	 * What each sending service (by host name) was sent: url and title.
	 */
	public final Map<String, List<String[]>> saved = new HashMap<String, List<String[]>>();

	public ReaderServer(int port, File seedFile) throws IOException {
		HttpServer server = listen(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		load(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8).replace("{base}", base));
	}

	private HttpServer listen(HttpServer server) {
		server.createContext("/", this);
		server.start();
		servers.add(server);
		return server;
	}

	/**
	 * Also answers on 127.0.0.1:443 (HTTPS, with the keystore's certificate) and 127.0.0.1:80,
	 * for the fixed service addresses once their host names point here.
	 */
	public void listenAsServices(File keystore) throws IOException, GeneralSecurityException {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		ks.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		listen(https);
		listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
	}

	public static void main(String[] args) throws IOException {
		ReaderServer s = new ReaderServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("reader service stand-in on " + s.url());
	}

	public String url() {
		return base;
	}

	public void stop() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	// ==========================================================================================
	// SEED
	// ==========================================================================================

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return (o == null) ? Collections.<Map<String, Object>> emptyList() : (List<Map<String, Object>>) o;
	}

	private static String str(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return (o == null) ? null : String.valueOf(o);
	}

	@SuppressWarnings("unchecked")
	private void load(String text) {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
		long num = 0;
		Map<String, Entry> byName = new HashMap<String, Entry>();
		for (Map<String, Object> f : list(seed, "feeds")) {
			Feed feed = new Feed();
			feed.id = str(f, "id");
			feed.title = str(f, "title");
			feed.htmlUrl = str(f, "htmlUrl");
			feed.color = Integer.parseInt(str(f, "color").substring(1), 16);
			for (Map<String, Object> i : list(f, "items")) {
				Entry e = new Entry();
				e.num = ++num;
				e.feed = feed;
				e.title = str(i, "title");
				e.link = str(i, "link");
				e.author = str(i, "author");
				e.content = str(i, "content");
				e.enclosure = str(i, "enclosure");
				e.enclosureType = str(i, "enclosureType");
				// a time of 0 or less is that many seconds before the server started
				e.updated = ((Number) i.get("updated")).longValue();
				if (e.updated <= 0)
					e.updated += System.currentTimeMillis() / 1000;
				e.published = e.updated;
				feed.items.add(e);
				entries.put(e.num, e);
				byName.put(str(i, "name"), e);
			}
			feeds.put(feed.id, feed);
		}
		for (Map<String, Object> a : list(seed, "accounts")) {
			Account account = new Account();
			account.email = str(a, "email");
			account.password = str(a, "password");
			for (Map<String, Object> s : list(a, "subscriptions")) {
				Sub sub = new Sub();
				sub.title = feeds.get(str(s, "id")).title;
				for (Object label : (List<Object>) s.get("labels"))
					sub.labels.add((String) label);
				account.subs.put(str(s, "id"), sub);
			}
			for (Object name : (List<Object>) a.get("read"))
				account.read.add(byName.get(name).num);
			for (Object name : (List<Object>) a.get("starred"))
				account.starred.add(byName.get(name).num);
			for (Map.Entry<String, Object> l : ((Map<String, Object>) a.get("itemLabels")).entrySet())
				for (Object name : (List<Object>) l.getValue())
					label(account, byName.get(name).num).add(l.getKey());
			accounts.put(account.email, account);
		}
		Map<String, Object> p = (Map<String, Object>) seed.get("pages");
		for (Map.Entry<String, Object> e : p.entrySet())
			pages.put(e.getKey(), (String) e.getValue());
		services = (Map<String, Object>) seed.get("services");
		bundles = list(seed, "bundles");
		Map<String, Object> m = (Map<String, Object>) seed.get("media");
		for (Map.Entry<String, Object> e : m.entrySet())
			media.put(e.getKey(), (Map<String, Object>) e.getValue());
	}

	private static Set<String> label(Account a, long num) {
		Set<String> labels = a.itemLabels.get(num);
		if (labels == null)
			a.itemLabels.put(num, labels = new TreeSet<String>());
		return labels;
	}

	// ==========================================================================================
	// HTTP
	// ==========================================================================================

	static class Reply extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class Request {
		final Map<String, List<String>> params = new HashMap<String, List<String>>();
		String path;

		String get(String name) {
			List<String> values = params.get(name);
			return (values == null) ? null : values.get(0);
		}

		List<String> all(String name) {
			List<String> values = params.get(name);
			return (values == null) ? Collections.<String> emptyList() : values;
		}

		long number(String name, long def) {
			String v = get(name);
			return (v == null) ? def : Long.parseLong(v);
		}
	}

	private static void parse(Request r, String query) throws IOException {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
			List<String> values = r.params.get(name);
			if (values == null)
				r.params.put(name, values = new ArrayList<String>());
			values.add(value);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		try {
			Request r = new Request();
			URI uri = ex.getRequestURI();
			r.path = uri.getPath();
			parse(r, uri.getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				parse(r, read(ex.getRequestBody()));
			Object answer;
			synchronized (this) {
				answer = answer(ex, r);
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = ex.getResponseHeaders().getFirst("Content-Type");
			} else if (answer instanceof String) {
				body = ((String) answer).getBytes(StandardCharsets.UTF_8);
				if (((String) answer).startsWith("<"))
					type = "text/html; charset=utf-8";
			} else {
				body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			}
		} catch (Reply e) {
			status = e.status;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toString("UTF-8");
	}

	/**
	 * The answer to a request: a String (text or HTML), bytes (with the Content-Type set), or a
	 * Map or List written as JSON.
	 */
	protected Object answer(HttpExchange ex, Request r) throws Reply, IOException {
		String path = r.path;
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		if (services.containsKey(host))
			return addToService(host, r);
		if (host.equals("feedly.com") && path.equals("/v3/search/feeds"))
			return topicSearch(r);
		if (path.equals("/accounts/ClientLogin"))
			return clientLogin(r);
		if (path.equals("/reader/bundles"))
			return bundles();
		if (path.equals("/s2/favicons"))
			return favicon(ex, r.get("domain"));
		if (pages.containsKey(path))
			return pages.get(path);
		if (media.containsKey(path)) {
			Map<String, Object> file = media.get(path);
			ex.getResponseHeaders().set("Content-Type", str(file, "type"));
			return file.containsKey("base64") ? Base64.getDecoder().decode(str(file, "base64"))
					: str(file, "text").getBytes(StandardCharsets.UTF_8);
		}
		if (!path.startsWith(API))
			throw new Reply(404, "not found: " + path);
		Account a = account(ex);
		String call = path.substring(API.length());
		if ("POST".equals(ex.getRequestMethod()) && !a.editToken.equals(r.get("T"))) {
			ex.getResponseHeaders().set("X-Reader-Google-Bad-Token", "true");
			throw new Reply(400, "bad token");
		}
		if (call.equals("token"))
			return a.editToken;
		if (call.equals("subscription/list"))
			return subscriptionList(a);
		if (call.equals("tag/list"))
			return tagList(a);
		if (call.equals("unread-count"))
			return unreadCount(a);
		if (call.startsWith("stream/contents/"))
			return contents(a, r, URLDecoder.decode(ex.getRequestURI().getRawPath().substring(API.length() + "stream/contents/".length()),
					"UTF-8"));
		if (call.equals("stream/items/ids"))
			return itemIds(a, r);
		if (call.equals("edit-tag"))
			return editTag(a, r);
		if (call.equals("mark-all-as-read"))
			return markAllAsRead(a, r);
		if (call.equals("subscription/edit"))
			return editSubscription(a, r);
		if (call.equals("disable-tag"))
			return disableTag(a, r);
		if (call.equals("rename-tag"))
			return renameTag(a, r);
		if (call.equals("feed-finder"))
			return feedFinder(r);
		if (call.equals("recommendation/list"))
			return recommendations(a);
		throw new Reply(404, "unknown call: " + call);
	}

	/**
	 * A sending service's add call: it takes the url and title when the account it holds is
	 * given.
	 */
	@SuppressWarnings("unchecked")
	private String addToService(String host, Request r) throws Reply {
		Map<String, Object> service = (Map<String, Object>) services.get(host);
		if (!r.path.equals(str(service, "path")))
			throw new Reply(404, "not found: " + r.path);
		if (!str(service, "username").equals(r.get("username")) || !str(service, "password").equals(r.get("password")))
			throw new Reply(403, "invalid username or password");
		if (r.get("url") == null)
			throw new Reply(400, "no url");
		if (!saved.containsKey(host))
			saved.put(host, new ArrayList<String[]>());
		saved.get(host).add(new String[] { r.get("url"), r.get("title") });
		return "201";
	}

	private Account account(HttpExchange ex) throws Reply {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		for (Account a : accounts.values())
			if (a.token != null && ("GoogleLogin auth=" + a.token).equals(auth))
				return a;
		throw new Reply(401, "Unauthorized");
	}

	/**
	 * Only Email and Passwd are checked, and any other parameters are ignored. Google's
	 * ClientLogin also required a service name and took an account type.
	 */
	private String clientLogin(Request r) throws Reply {
		Account a = accounts.get(r.get("Email"));
		if (a == null || !a.password.equals(r.get("Passwd")))
			throw new Reply(403, "Error=BadAuthentication\n");
		a.token = UUID.randomUUID().toString();
		a.editToken = UUID.randomUUID().toString().substring(0, 8);
		return "SID=" + a.token + "\nLSID=" + a.token + "\nAuth=" + a.token + "\n";
	}

	/**
	 * Google's s2/favicons service returns the site's real icon. Here every known domain gets a
	 * solid 16 by 16 PNG in its feed's seeded colour, and any other domain gets a 404.
	 */
	private byte[] favicon(HttpExchange ex, String domain) throws Reply, IOException {
		for (Feed f : feeds.values()) {
			if (f.htmlUrl != null && URI.create(f.htmlUrl).getHost().equals(domain)) {
				BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 16; x++)
					for (int y = 0; y < 16; y++)
						img.setRGB(x, y, f.color);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				ex.getResponseHeaders().set("Content-Type", "image/png");
				return out.toByteArray();
			}
		}
		throw new Reply(404, "no favicon for " + domain);
	}

	// ==========================================================================================
	// LISTS
	// ==========================================================================================

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	private Object subscriptionList(Account a) {
		List<Object> subs = new ArrayList<Object>();
		for (Map.Entry<String, Sub> e : a.subs.entrySet()) {
			Feed f = feeds.get(e.getKey());
			List<Object> categories = new ArrayList<Object>();
			for (String label : e.getValue().labels)
				categories.add(map("id", LABEL + label, "label", label));
			subs.add(map("id", f.id, "title", e.getValue().title, "categories", categories, "htmlUrl", f.htmlUrl));
		}
		return map("subscriptions", subs);
	}

	private Set<String> labels(Account a) {
		Set<String> labels = new TreeSet<String>(a.labels);
		for (Sub s : a.subs.values())
			labels.addAll(s.labels);
		for (Set<String> l : a.itemLabels.values())
			labels.addAll(l);
		return labels;
	}

	private Object tagList(Account a) {
		List<Object> tags = new ArrayList<Object>();
		tags.add(map("id", STARRED));
		for (String label : labels(a))
			tags.add(map("id", LABEL + label));
		return map("tags", tags);
	}

	private Object unreadCount(Account a) throws Reply {
		List<Object> counts = new ArrayList<Object>();
		List<String> streams = new ArrayList<String>(a.subs.keySet());
		for (String label : labels(a))
			streams.add(LABEL + label);
		streams.add(READING_LIST);
		for (String stream : streams) {
			int count = 0;
			long newest = 0;
			for (Entry e : stream(a, stream)) {
				if (!a.read.contains(e.num)) {
					count++;
					newest = Math.max(newest, e.updated);
				}
			}
			if (count > 0)
				counts.add(map("id", stream, "count", count, "newestItemTimestampUsec", String.valueOf(newest * 1000000L)));
		}
		return map("max", 1000, "unreadcounts", counts);
	}

	// ==========================================================================================
	// DIRECTORY
	// ==========================================================================================

	private static Map<String, Object> directoryEntry(Feed f, String textKey) {
		return map("streamId", f.id, "title", f.title, textKey, f.htmlUrl);
	}

	/**
	 * The feeds whose title or address holds q, a page of n from start.
	 */
	private Object feedFinder(Request r) {
		String q = String.valueOf(r.get("q")).toLowerCase();
		List<Object> found = new ArrayList<Object>();
		for (Feed f : feeds.values())
			if (f.title.toLowerCase().contains(q) || f.id.toLowerCase().contains(q))
				found.add(directoryEntry(f, "description"));
		int start = (int) Math.min(r.number("start", 0), found.size());
		return map("items", found.subList(start, (int) Math.min(start + r.number("n", 10), found.size())));
	}

	/**
	 * The feeds the account has not subscribed to.
	 */
	private Object recommendations(Account a) {
		List<Object> recs = new ArrayList<Object>();
		for (Feed f : feeds.values())
			if (!a.subs.containsKey(f.id))
				recs.add(directoryEntry(f, "snippet"));
		return map("recs", recs);
	}

	/**
	 * The online feed search on its fixed address: the feeds of the bundles named by the topic
	 * ("#name"), and those whose title holds it, at most n.
	 */
	@SuppressWarnings("unchecked")
	private Object topicSearch(Request r) {
		String topic = String.valueOf(r.get("q")).replaceFirst("^#", "").toLowerCase();
		Set<String> ids = new LinkedHashSet<String>();
		for (Map<String, Object> b : bundles)
			if (String.valueOf(b.get("title")).toLowerCase().equals(topic))
				for (Object id : (List<Object>) b.get("feeds"))
					ids.add((String) id);
		for (Feed f : feeds.values())
			if (f.title.toLowerCase().contains(topic))
				ids.add(f.id);
		List<Object> results = new ArrayList<Object>();
		for (String id : ids)
			if (results.size() < r.number("n", 20))
				results.add(map("title", feeds.get(id).title, "feedId", id));
		return map("results", results);
	}

	@SuppressWarnings("unchecked")
	private Object bundles() {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> b : bundles) {
			List<Object> subs = new ArrayList<Object>();
			for (Object id : (List<Object>) b.get("feeds"))
				subs.add(directoryEntry(feeds.get(id), "description"));
			out.add(map("id", b.get("id"), "title", b.get("title"), "subscriptions", subs));
		}
		return map("bundles", out);
	}

	// ==========================================================================================
	// STREAMS
	// ==========================================================================================

	/**
	 * The items of a stream, newest first.
	 */
	private List<Entry> stream(Account a, String id) throws Reply {
		List<Entry> items = new ArrayList<Entry>();
		if (id.startsWith("feed/")) {
			Feed f = feeds.get(id);
			if (f == null)
				throw new Reply(404, "no such feed: " + id);
			items.addAll(f.items);
		} else if (id.equals(READING_LIST)) {
			for (String sub : a.subs.keySet())
				items.addAll(feeds.get(sub).items);
		} else if (id.equals(STARRED)) {
			for (long num : a.starred)
				items.add(entries.get(num));
		} else if (id.equals(ITEMRECS)) {
			for (Feed f : feeds.values())
				if (!a.subs.containsKey(f.id))
					items.addAll(f.items);
		} else if (id.startsWith(LABEL)) {
			String label = id.substring(LABEL.length());
			for (Entry e : entries.values()) {
				Sub sub = a.subs.get(e.feed.id);
				Set<String> labels = a.itemLabels.get(e.num);
				if ((sub != null && sub.labels.contains(label)) || (labels != null && labels.contains(label)))
					items.add(e);
			}
		} else {
			throw new Reply(404, "no such stream: " + id);
		}
		Collections.sort(items, (x, y) -> (x.updated != y.updated) ? Long.compare(y.updated, x.updated) : Long.compare(y.num, x.num));
		return items;
	}

	private boolean has(Account a, Entry e, String tag) {
		if (tag.equals(READ))
			return a.read.contains(e.num);
		if (tag.equals(STARRED))
			return a.starred.contains(e.num);
		if (tag.equals(KEPT_UNREAD))
			return a.keptUnread.contains(e.num);
		Set<String> labels = a.itemLabels.get(e.num);
		return tag.startsWith(LABEL) && labels != null && labels.contains(tag.substring(LABEL.length()));
	}

	/**
	 * The stream's items after the time bounds (ot, nt in seconds), the exclusion (xt) and the
	 * order (r=o oldest first).
	 */
	private List<Entry> select(Account a, Request r, String stream) throws Reply {
		List<Entry> items = new ArrayList<Entry>();
		long ot = r.number("ot", 0), nt = r.number("nt", Long.MAX_VALUE);
		String xt = r.get("xt");
		for (Entry e : stream(a, stream))
			if (e.updated >= ot && e.updated < nt && (xt == null || !has(a, e, xt)))
				items.add(e);
		if ("o".equals(r.get("r")))
			Collections.reverse(items);
		return items;
	}

	private Object contents(Account a, Request r, String stream) throws Reply {
		List<Entry> items = select(a, r, stream);
		int start = (int) r.number("c", 0);
		int n = (int) r.number("n", 20);
		List<Object> out = new ArrayList<Object>();
		for (Entry e : items.subList(Math.min(start, items.size()), Math.min(start + n, items.size()))) {
			List<Object> categories = new ArrayList<Object>();
			for (String tag : new String[] { READ, STARRED, KEPT_UNREAD })
				if (has(a, e, tag))
					categories.add(tag);
			Set<String> labels = a.itemLabels.get(e.num);
			if (labels != null)
				for (String label : labels)
					categories.add(LABEL + label);
			Map<String, Object> item = map("id", ITEM + e.hex(), "title", e.title, "published", e.published, "updated", e.updated,
					"alternate", Collections.singletonList(map("href", e.link, "type", "text/html")), "summary",
					map("content", e.content), "author", e.author, "categories", categories, "origin",
					map("streamId", e.feed.id, "title", e.feed.title, "htmlUrl", e.feed.htmlUrl));
			if (e.enclosure != null)
				item.put("enclosure", Collections.singletonList(map("href", e.enclosure, "type", e.enclosureType)));
			out.add(item);
		}
		Map<String, Object> answer = map("id", stream, "items", out);
		// The continuation is simply the next start offset as a decimal string, which the next
		// request sends back as c. Google Reader's continuation was an opaque token.
		if (start + n < items.size())
			answer.put("continuation", String.valueOf(start + n));
		return answer;
	}

	private Object itemIds(Account a, Request r) throws Reply {
		List<Object> refs = new ArrayList<Object>();
		List<Entry> items = select(a, r, r.get("s"));
		for (Entry e : items.subList(0, Math.min(items.size(), (int) r.number("n", 20))))
			refs.add(map("id", String.valueOf(e.num), "timestampUsec", String.valueOf(e.updated * 1000000L)));
		return map("itemRefs", refs);
	}

	// ==========================================================================================
	// EDITS
	// ==========================================================================================

	/**
	 * An item by any of its id forms: decimal, 16 hex digits, or the long form.
	 */
	private Entry entry(String id) throws Reply {
		Entry e = null;
		try {
			if (id.startsWith(ITEM))
				e = entries.get(Long.parseUnsignedLong(id.substring(ITEM.length()), 16));
			else if (id.length() == 16)
				e = entries.get(Long.parseUnsignedLong(id, 16));
			else
				e = entries.get(Long.parseLong(id));
		} catch (NumberFormatException ignored) {
		}
		if (e == null)
			throw new Reply(400, "unknown item: " + id);
		return e;
	}

	private void tag(Account a, long num, String tag, boolean add) throws Reply {
		Set<Long> set = tag.equals(READ) ? a.read : tag.equals(STARRED) ? a.starred : tag.equals(KEPT_UNREAD) ? a.keptUnread : null;
		if (set != null) {
			if (add)
				set.add(num);
			else
				set.remove(num);
			if (add && tag.equals(READ))
				a.keptUnread.remove(num);
		} else if (tag.startsWith(LABEL)) {
			if (add)
				label(a, num).add(tag.substring(LABEL.length()));
			else if (a.itemLabels.containsKey(num))
				a.itemLabels.get(num).remove(tag.substring(LABEL.length()));
		} else {
			throw new Reply(400, "cannot tag with " + tag);
		}
	}

	private String editTag(Account a, Request r) throws Reply {
		List<Entry> items = new ArrayList<Entry>();
		for (String id : r.all("i"))
			items.add(entry(id));
		for (Entry e : items) {
			for (String tag : r.all("a"))
				tag(a, e.num, tag, true);
			for (String tag : r.all("r"))
				tag(a, e.num, tag, false);
		}
		return "OK";
	}

	private String markAllAsRead(Account a, Request r) throws Reply {
		long ts = r.number("ts", Long.MAX_VALUE);
		for (Entry e : stream(a, r.get("s")))
			if (e.updated * 1000000L <= ts)
				tag(a, e.num, READ, true);
		return "OK";
	}

	private String editSubscription(Account a, Request r) throws Reply {
		String id = r.get("s"), ac = r.get("ac"), title = r.get("t");
		if (id == null || !id.startsWith("feed/"))
			throw new Reply(400, "no feed given");
		if ("subscribe".equals(ac)) {
			Feed f = feeds.get(id);
			if (f == null) {
				f = new Feed();
				f.id = id;
				f.title = (title != null) ? title : id.substring(5);
				f.htmlUrl = id.substring(5);
				feeds.put(id, f);
			}
			Sub sub = new Sub();
			sub.title = (title != null) ? title : f.title;
			a.subs.put(id, sub);
		} else if ("unsubscribe".equals(ac)) {
			if (a.subs.remove(id) == null)
				throw new Reply(400, "not subscribed: " + id);
			return "OK";
		}
		Sub sub = a.subs.get(id);
		if (sub == null)
			throw new Reply(400, "not subscribed: " + id);
		if (title != null)
			sub.title = title;
		for (String add : r.all("a"))
			sub.labels.add(add.substring(LABEL.length()));
		for (String remove : r.all("r"))
			sub.labels.remove(remove.substring(LABEL.length()));
		return "OK";
	}

	private String disableTag(Account a, Request r) {
		String label = r.get("s").substring(LABEL.length());
		a.labels.remove(label);
		for (Sub s : a.subs.values())
			s.labels.remove(label);
		for (Set<String> labels : a.itemLabels.values())
			labels.remove(label);
		return "OK";
	}

	private String renameTag(Account a, Request r) throws Reply {
		String from = r.get("s").substring(LABEL.length()), to = r.get("dest").substring(LABEL.length());
		if (!labels(a).contains(from))
			throw new Reply(400, "no such label: " + from);
		if (a.labels.remove(from))
			a.labels.add(to);
		for (Sub s : a.subs.values())
			if (s.labels.remove(from))
				s.labels.add(to);
		for (Set<String> labels : a.itemLabels.values())
			if (labels.remove(from))
				labels.add(to);
		return "OK";
	}
}
