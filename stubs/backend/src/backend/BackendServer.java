/*
 * Answers the app's HTTP calls from JSON files under a data directory and from in-memory state
 * built up by earlier calls. Each request goes through handle, which merges query and body
 * parameters (form, JSON or multipart, with body values winning over query values of the same key)
 * and hands them to route; route picks a handler by the full path or its last segment and writes
 * the result as JSON, and any exception becomes a 500 answer. A login stores a token in sessions,
 * and comments, uploads, loyalty, vouchers, the tile board, the planner and bookings find the user
 * by that token, while carts are kept by session_id alone. All this state lives in the single
 * instance kept by start, which returns the running server on repeated calls; stop closes the
 * listeners and drops that instance, so the next start begins again from the data files. Requests
 * run on daemon threads from cached pools, which is why the shared lists are synchronized and the
 * maps are concurrent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (settings, content lists and details, comments, auth, loyalty,
 * shop cart, bookings, device tokens, logs, image upload, CDN images and zip packs). It answers
 * from the sample app's data files in {@code stubs/backend/data} and from what was posted to it
 * (kept in memory). The hard-coded hosts reach it through the hosts file {@code stubs/backend/hosts}
 * (-Djdk.net.hosts.file=...); see stubs/backend/README.md.
 */
public class BackendServer {

	/** Content kinds by the php name of their list endpoint (getX.php); the file is data/X.json. */
	static final String[] KINDS = { "news", "events", "locations", "poi", "products", "productsext", "services", "staff",
			"courses", "galleries", "videogalleries", "videos", "infopoint", "categories", "planner", "uservouchers",
			"usersbyinstance", "biography" };

	private static BackendServer running;

	private final File dataDir;
	private HttpServer http;
	private HttpsServer https;

	// the store: what was posted
	final List<Map<String, Object>> comments = Collections.synchronizedList(new ArrayList<>());
	final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>(); // by email
	final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> email
	final Map<String, Map<String, Object>> deviceTokens = new ConcurrentHashMap<>(); // devicetoken -> params
	final List<Map<String, Object>> logs = Collections.synchronizedList(new ArrayList<>());
	final Map<String, byte[]> uploads = new ConcurrentHashMap<>(); // file name -> bytes
	final List<Map<String, Object>> uploadInfo = Collections.synchronizedList(new ArrayList<>());
	final List<Map<String, Object>> loyaltyEvents = Collections.synchronizedList(new ArrayList<>());
	final Map<String, List<Map<String, Object>>> carts = new ConcurrentHashMap<>(); // session_id -> items
	final List<Map<String, Object>> bookings = Collections.synchronizedList(new ArrayList<>());
	public final List<Map<String, Object>> forms = Collections.synchronizedList(new ArrayList<>());
	final List<Map<String, Object>> adTracking = Collections.synchronizedList(new ArrayList<>());
	final Rooms rooms = new Rooms(this);
	private final AtomicLong ids = new AtomicLong(1000);

	public BackendServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Finds stubs/backend/data from the working directory (project root or stubs/backend). */
	public static File defaultDataDir() {
		File f = new File("stubs/backend/data");
		if (!f.isDirectory())
			f = new File("data");
		return f.getAbsoluteFile();
	}

	/** Starts one shared server on the ports the app's URLs imply (80 and 443). */
	public static synchronized BackendServer start() throws IOException {
		return start(defaultDataDir(), 80, 443);
	}

	/**
	 * Starts the shared server; a second call while it runs returns the running one. httpsPort 0
	 * or below leaves https off.
	 */
	public static synchronized BackendServer start(File dataDir, int httpPort, int httpsPort) throws IOException {
		if (running != null)
			return running;
		BackendServer s = new BackendServer(dataDir);
		s.open(httpPort, httpsPort);
		running = s;
		return s;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
		}
	}

	public static synchronized BackendServer get() {
		return running;
	}

	void open(int httpPort, int httpsPort) throws IOException {
		loadUsers();
		seedComments();
		// the loopback address that the hosts file (-Djdk.net.hosts.file) names; 127.0.0.1 by default
		InetAddress lo = InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(daemon()));
		http.start();
		if (httpsPort > 0) {
			https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", this::handle);
			https.setExecutor(Executors.newCachedThreadPool(daemon()));
			https.start();
		}
	}

	void close() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https == null ? -1 : https.getAddress().getPort();
	}

	private static java.util.concurrent.ThreadFactory daemon() {
		return r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		};
	}

	private SSLContext sslContext() throws IOException {
		try {
			File ks = new File(dataDir.getParentFile(), "backend.p12");
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "changeit".toCharArray());
			// the JDK's own TLS, whatever provider the calling JVM installed first
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			initJsseWithJdkProviders(ctx);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Robolectric puts Conscrypt first among the security providers; SunJSSE's static set-up
	 * (NamedGroup) then asks Conscrypt for EC parameters of curves it does not know and fails for
	 * the life of the JVM. Making the first engine while the JDK's own providers answer runs that
	 * set-up once; Conscrypt goes back to its place right after.
	 */
	private static synchronized void initJsseWithJdkProviders(SSLContext ctx) {
		java.security.Provider first = java.security.Security.getProviders()[0];
		boolean moved = !first.getName().equals("SUN");
		if (moved)
			java.security.Security.removeProvider(first.getName());
		try {
			ctx.createSSLEngine().getSupportedCipherSuites();
		} finally {
			if (moved)
				java.security.Security.insertProviderAt(first, 1);
		}
	}

	// ------------------------------------------------------------------------------------------
	// data files
	// ------------------------------------------------------------------------------------------

	Object readData(String name) throws IOException {
		File f = new File(dataDir, name);
		if (!f.isFile())
			return null;
		return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> readList(String name) throws IOException {
		Object o = readData(name);
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private void loadUsers() throws IOException {
		for (Map<String, Object> u : readList("users.json"))
			users.put(String.valueOf(u.get("email")).toLowerCase(), new LinkedHashMap<>(u));
	}

	// ------------------------------------------------------------------------------------------
	// dispatch
	// ------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			Map<String, String> q = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), q);
			Map<String, String> form = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
				readBody(ex, form, files);
			Map<String, String> p = new LinkedHashMap<>(q);
			p.putAll(form);
			route(ex, path, p, files);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", Json.write(error("500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p, Map<String, byte[]> files) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/v2/getsettings.php")) {
			settings(ex);
		} else if (path.startsWith("/cdn/") || path.startsWith("/images/")) {
			image(ex, name);
		} else if (name.endsWith("_list.zip")) {
			listPack(ex, name.substring(name.indexOf('_') + 1, name.length() - "_list.zip".length()));
		} else if (name.endsWith(".zip")) {
			zip(ex, name.equals("fonts_android.zip") ? "fonts" : "images");
		} else if (path.equals("/v2/comments/getcomments.php")) {
			json(ex, getComments(p));
		} else if (path.equals("/v2/comments/postcomment.php")) {
			json(ex, postComment(p));
		} else if (path.startsWith("/auth/")) {
			json(ex, auth(name, p));
		} else if (path.startsWith("/storedevicetoken.php")) {
			json(ex, deviceToken(path.endsWith("/unregister"), p));
		} else if (name.equals("storelog.php")) {
			json(ex, storeLog(path, p, files));
		} else if (name.equals("storeimage.php")) {
			json(ex, storeImage(p, files));
		} else if (name.equals("loyaltymanager.php") && !p.getOrDefault("task", "").equals("trackshare")) {
			json(ex, loyaltyAwards(p));
		} else if (name.equals("loyaltymanager.php")) {
			json(ex, loyalty(p));
		} else if (path.equals("/v2/ecommerce/cart.php")) {
			json(ex, cart(p));
		} else if (name.equals("bookingprovider.php")) {
			json(ex, bookingTask(p));
		} else if (name.equals("getplanner.php")) {
			json(ex, planner(p));
		} else if (name.equals("getuserbookings.php")) {
			json(ex, userBookings(p));
		} else if (name.equals("gettileboard.php")) {
			json(ex, tiles(p));
		} else if (path.equals("/ads")) {
			vast(ex, p);
		} else if (path.equals("/vast/track")) {
			json(ex, adTrack(p));
		} else if (path.startsWith("/vast/media/")) {
			adMedia(ex, name);
		} else if (path.startsWith("/v2/ecommerce/paypal/")) {
			json(ex, error("402", "unpaid")); // billing (cart checkout): the stand-in takes no payment
		} else if (path.startsWith("/v2/bbliverate/") || path.startsWith("/apibe/")) {
			rooms.handle(ex, path, p); // hotel-rate service of the room booking (Rooms.java)
		} else if (name.equals("getnews.php") && "locations".equals(p.get("filter_type"))) {
			json(ex, newsLocationFilter());
		} else if (name.equals("getuservouchers.php") && p.containsKey("vcode")) {
			json(ex, userVoucher(p));
		} else if (name.startsWith("get") && name.endsWith(".php")) {
			String kind = name.substring(3, name.length() - 4);
			if (kind.equals("productsext"))
				kind = "products";
			if (!new File(dataDir, kind + ".json").isFile()) {
				send(ex, 404, "application/json", Json.write(error("404", "unknown section " + kind)).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object r = content(kind, p);
			json(ex, r);
		} else if (path.endsWith(".php")) {
			json(ex, form(name, p));
		} else if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("www.default-home.example")) {
			webPage(ex, path);
		} else {
			send(ex, 404, "text/plain", ("no such call " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------------------------------
	// content lists and details
	// ------------------------------------------------------------------------------------------

	/** List: {"data":[...],"next":"EOF","deleted":[]}; with uniqid: the one item (a gallery's detail is its image array). */
	Object content(String kind, Map<String, String> p) throws IOException {
		List<Map<String, Object>> items = readList(kind + ".json");
		String uniqid = first(p, "uniqid", "uniqueid", "id");
		if (uniqid != null && !uniqid.isEmpty() && !kind.equals("planner")) {
			for (Map<String, Object> it : items) {
				if (uniqid.equals(String.valueOf(it.get("uniqueid")))) {
					Map<String, Object> d = new LinkedHashMap<>(it);
					List<Object> gal = new ArrayList<>();
					if (d.get("gallerypreview") instanceof List)
						gal.addAll((List<?>) d.get("gallerypreview"));
					List<Object> images = new ArrayList<>();
					if (d.get("images") instanceof List)
						images.addAll((List<?>) d.get("images"));
					synchronized (uploadInfo) {
						for (Map<String, Object> u : uploadInfo) {
							if (uniqid.equals(u.get("content_id"))) {
								gal.add(u.get("image"));
								Map<String, Object> img = new LinkedHashMap<>();
								img.put("image", u.get("image"));
								img.put("name", "");
								images.add(img);
							}
						}
					}
					d.put("gallerypreview", gal);
					// the detail screens read "comments" as a UserCommentWrapper, as getcomments answers it
					Map<String, String> cp = new LinkedHashMap<>();
					cp.put("section", kind);
					cp.put("contentid", uniqid);
					cp.put("token", p.get("token"));
					d.put("comments", getComments(cp));
					if (kind.equals("galleries"))
						return images;
					return d;
				}
			}
			return error("404", "no " + kind + " item " + uniqid);
		}
		List<Object> out = new ArrayList<>();
		double lat = num(p.get("lat")), lng = num(p.get("lng"));
		for (Map<String, Object> it : items) {
			if (!matches(it, p))
				continue;
			Map<String, Object> m = new LinkedHashMap<>(it);
			m.remove("images");
			if (!Double.isNaN(lat) && !Double.isNaN(lng) && it.get("lat") != null && it.get("lng") != null)
				m.put("distance", String.format(java.util.Locale.US, "%.1f", km(lat, lng, num(String.valueOf(it.get("lat"))), num(String.valueOf(it.get("lng"))))));
			if (kind.equals("planner"))
				m.put("booked", String.valueOf(bookingsFor(String.valueOf(it.get("uniqueid"))).size()));
			out.add(m);
		}
		byDistance(kind, out);
		Map<String, Object> r = new LinkedHashMap<>();
		String next = "EOF";
		int limit = (int) num(p.get("limit"));
		if (limit > 0) {
			// pages of "limit" items; "next" is the call for the following page
			int from = Math.min(out.size(), Double.isNaN(num(p.get("offset"))) ? 0 : (int) num(p.get("offset")));
			if (from + limit < out.size())
				next = "http://api.appbuilder.example/v2/get" + kind + ".php?limit=" + limit + "&offset=" + (from + limit);
			out = new ArrayList<>(out.subList(from, Math.min(out.size(), from + limit)));
		}
		if (p.containsKey("lastupdate")) {
			// the older sync form (getbiography): the rows changed since lastupdate, here all of them
			r.put("insert", out);
			r.put("delete", new ArrayList<>());
			return r;
		}
		r.put("data", out);
		r.put("next", next);
		r.put("deleted", new ArrayList<>());
		return r;
	}

	/** Filters by the request's category_id, location_id, category, status, week_day, childrens_of (parent_id), uniqid for the planner, request_type for events. */
	private static boolean matches(Map<String, Object> it, Map<String, String> p) {
		String[][] f = { { "category_id", "category_id" }, { "location_id", "location_id" }, { "category", "category" },
				{ "status", "status" }, { "week_day", "week_day" }, { "childrens_of", "parent_id" }, { "instance", "instance" } };
		for (String[] k : f) {
			String v = p.get(k[0]);
			if ("null".equals(v)) // a location not chosen yet: the app sends its missing preference as "null"
				continue;
			if (v != null && !v.isEmpty() && it.containsKey(k[1]) && !v.equalsIgnoreCase(String.valueOf(it.get(k[1]))))
				return false;
		}
		if (it.containsKey("course_id")) {
			String u = p.get("uniqid");
			if (u != null && !u.isEmpty() && !u.equals(String.valueOf(it.get("course_id"))))
				return false;
		}
		return onDay(it, p.get("request_type"));
	}

	/** The events pager's request_type against today: today_events start today, current_events are on now (started, not ended), future_events start later. */
	private static boolean onDay(Map<String, Object> it, String requestType) {
		String today = java.time.LocalDate.now().toString(), from = String.valueOf(it.get("date"));
		String to = it.get("date_stop") == null ? from : String.valueOf(it.get("date_stop"));
		if ("today_events".equals(requestType))
			return from.equals(today);
		if ("current_events".equals(requestType))
			return from.compareTo(today) <= 0 && to.compareTo(today) >= 0;
		return !"future_events".equals(requestType) || from.compareTo(today) > 0;
	}

	private static double km(double la1, double lo1, double la2, double lo2) {
		double r = 6371, dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2)
				+ Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * The tile board's data by key, as TileBoardActivity reads it: "user" (the header: the
	 * token's user over the guest of data/tileboard.json) and one entry per section of the
	 * settings, under its instance_id (title, icon, controller), for the tiles that name it.
	 */
	@SuppressWarnings("unchecked")
	Object tiles(Map<String, String> p) throws IOException {
		Map<String, Object> r = new LinkedHashMap<>();
		Map<String, Object> doc = settingsDoc();
		Map<Object, Object> values = new LinkedHashMap<>();
		for (Map<String, Object> s : (List<Map<String, Object>>) doc.get("settings"))
			values.put(s.get("key"), s.get("value"));
		for (Map<String, Object> c : (List<Map<String, Object>>) doc.get("controllers")) {
			Map<String, Object> tile = new LinkedHashMap<>();
			tile.put("title", values.get(c.get("title_key")));
			tile.put("icon", values.get(c.get("icon_key")));
			tile.put("android_controller", c.get("android_controller"));
			r.put(String.valueOf(c.get("instance_id")), tile);
		}
		Map<String, Object> user = new LinkedHashMap<>((Map<String, Object>) ((Map<String, Object>) readData("tileboard.json")).get("user"));
		String email = sessions.get(String.valueOf(p.get("token")));
		if (email != null) {
			user.putAll(publicUser(users.get(email), null));
			user.put("picture", user.get("image_url"));
		}
		r.put("user", user);
		return r;
	}

	// ------------------------------------------------------------------------------------------
	// comments
	// ------------------------------------------------------------------------------------------

	private List<Map<String, Object>> commentsFor(String section, String contentId) {
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (comments) {
			for (Map<String, Object> c : comments)
				if (contentId.equals(c.get("contentid")) && (section == null || section.equals(c.get("section"))
						|| (section + "s").equals(c.get("section")) || section.equals(c.get("section") + "s")))
					out.add(c);
		}
		return out;
	}

	/** An array of one UserCommentWrapper: {"data":[comments],"count","next","settings"}. */
	@SuppressWarnings("unchecked")
	Object getComments(Map<String, String> p) throws IOException {
		seedComments();
		String me = sessions.get(String.valueOf(p.get("token")));
		List<Object> data = new ArrayList<>();
		for (Map<String, Object> c : commentsFor(p.get("section"), String.valueOf(p.get("contentid"))))
			data.add(commentModel(c, me));
		Collections.reverse(data); // newest first
		Map<String, Object> w = new LinkedHashMap<>();
		w.put("data", data);
		w.put("count", String.valueOf(data.size()));
		w.put("next", "");
		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("group_comments", false);
		settings.put("enable_replies", true);
		settings.put("highlight_owner", true);
		w.put("settings", settings);
		if (!data.isEmpty())
			w.put("last_comment", data.get(0));
		return w; // one UserCommentWrapper, as the comment screens parse it
	}

	private Map<String, Object> commentModel(Map<String, Object> c, String me) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : new String[] { "uniqueid", "text", "name", "picture", "time_ago", "near_by", "thread_id", "style", "at" })
			m.put(k, c.get(k) == null ? "" : String.valueOf(c.get(k)));
		m.put("owned", me != null && me.equals(c.get("email")) ? 1 : 0);
		return m;
	}

	private boolean seeded;

	private synchronized void seedComments() throws IOException {
		if (!seeded) {
			for (Map<String, Object> c : readList("comments.json"))
				comments.add(new LinkedHashMap<>(c));
			seeded = true;
		}
	}

	/** New comment (returns the stored UserCommentModel), or task=delete / report_abuse / get_recipient. */
	Object postComment(Map<String, String> p) throws IOException {
		seedComments();
		String email = sessions.get(String.valueOf(p.get("token")));
		String task = p.getOrDefault("task", "");
		if (task.equals("delete")) {
			if (email == null)
				return error("401", "not logged in");
			synchronized (comments) {
				for (Map<String, Object> c : comments)
					if (String.valueOf(c.get("uniqueid")).equals(p.get("uniqid")) && email.equals(c.get("email"))) {
						comments.remove(c);
						Map<String, Object> m = commentModel(c, email);
						m.put("error", error(0, ""));
						return m;
					}
			}
			return errorModel("404", "no such comment of this user");
		}
		if (task.equals("report_abuse")) {
			Map<String, Object> f = new LinkedHashMap<>(p);
			f.put("form", "report_abuse");
			forms.add(f);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("uniqueid", p.getOrDefault("uniqid", ""));
			m.put("error", error(0, ""));
			return m;
		}
		if (task.equals("get_recipient")) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map<String, Object> c : comments)
				if (String.valueOf(c.get("uniqueid")).equals(p.get("uniqid"))) {
					m = commentModel(c, email);
				}
			return m;
		}
		if (email == null)
			return errorModel("401", "login required to comment");
		if (p.getOrDefault("text", "").isEmpty())
			return errorModel("400", "empty comment");
		Map<String, Object> u = users.get(email);
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("uniqueid", "c" + ids.incrementAndGet());
		c.put("section", p.getOrDefault("section", ""));
		c.put("contentid", p.getOrDefault("contentid", ""));
		c.put("instance", p.getOrDefault("instance", "0"));
		c.put("text", p.get("text"));
		c.put("name", u.get("name") + " " + u.get("surname"));
		c.put("picture", u.getOrDefault("image_url", ""));
		c.put("time_ago", "now");
		c.put("near_by", "");
		c.put("thread_id", p.containsKey("replyto") && !"0".equals(p.get("replyto")) ? p.get("replyto") : "");
		c.put("style", "");
		String at = ""; // the addressee: the name on the comment replied to (none for a plain post)
		synchronized (comments) {
			for (Map<String, Object> r : comments)
				if (String.valueOf(r.get("uniqueid")).equals(p.get("replyto")))
					at = String.valueOf(r.get("name"));
		}
		c.put("at", at);
		c.put("email", email);
		comments.add(c);
		return commentModel(c, email);
	}

	private static Map<String, Object> errorModel(String code, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error", error(Integer.parseInt(code), message));
		return m;
	}

	// ------------------------------------------------------------------------------------------
	// auth
	// ------------------------------------------------------------------------------------------

	/** dologin / userexists / dofblogin / doin4ulogin / doin4ulogout / resetpassword / register. */
	Object auth(String name, Map<String, String> p) {
		if (name.equals("dologin.php") || name.equals("doin4ulogin.php") || name.equals("dofblogin.php")) {
			String usr = p.getOrDefault("usr", p.getOrDefault("email", ""));
			String pwd = p.getOrDefault("pwd", p.getOrDefault("password", ""));
			for (Map<String, Object> u : users.values()) {
				String email = String.valueOf(u.get("email"));
				String pass = String.valueOf(u.get("password"));
				boolean idOk = usr.equalsIgnoreCase(email) || usr.equalsIgnoreCase(md5(email));
				boolean pwOk = pwd.equals(pass) || pwd.equalsIgnoreCase(md5(pass)) || pwd.equalsIgnoreCase(md5(md5(pass)));
				if (name.equals("dofblogin.php"))
					pwOk = p.containsKey("fb_access_token") && u.containsKey("fb_user_id") && String.valueOf(u.get("fb_user_id")).equals(p.get("fb_user_id"));
				if (idOk && pwOk) {
					String token = "t" + Long.toHexString(ids.incrementAndGet() * 7919L) + Long.toHexString(System.nanoTime());
					sessions.put(token, email.toLowerCase());
					return publicUser(u, token);
				}
			}
			return error("401", "wrong credentials");
		}
		if (name.equals("userexists.php")) {
			String email = p.getOrDefault("email", "");
			for (Map<String, Object> u : users.values()) {
				String e = String.valueOf(u.get("email"));
				if (email.equalsIgnoreCase(e) || email.equalsIgnoreCase(md5(e)))
					return error(u.containsKey("fb_user_id") ? "407" : "408", "user exists");
			}
			return error("406", "user does not exist");
		}
		if (name.equals("doin4ulogout.php") || name.equals("dologout.php")) {
			String email = sessions.remove(String.valueOf(p.get("token")));
			return email == null ? error("401", "no such session") : error("200", "logged out");
		}
		if (name.equals("resetpassword.php")) {
			String email = p.getOrDefault("email", "").toLowerCase();
			if (!users.containsKey(email))
				return error("404", "no such user");
			Map<String, Object> f = new LinkedHashMap<>(p);
			f.put("form", "resetpassword");
			forms.add(f);
			return error("200", "a reset mail was sent to " + email);
		}
		if (name.equals("register.php") || name.equals("doregister.php") || name.equals("registration.php")) {
			String email = p.getOrDefault("email", "").toLowerCase();
			if (email.isEmpty() || p.getOrDefault("pwd", p.getOrDefault("password", "")).isEmpty())
				return error("400", "email and password needed");
			if (users.containsKey(email))
				return error("409", "user exists");
			Map<String, Object> u = new LinkedHashMap<>();
			u.put("uniqid", "u" + ids.incrementAndGet());
			u.put("email", email);
			u.put("password", p.getOrDefault("pwd", p.get("password")));
			u.put("name", p.getOrDefault("name", ""));
			u.put("surname", p.getOrDefault("surname", ""));
			u.put("nickname", p.getOrDefault("nickname", ""));
			users.put(email, u);
			String token = "t" + Long.toHexString(ids.incrementAndGet() * 7919L) + Long.toHexString(System.nanoTime());
			sessions.put(token, email);
			return publicUser(u, token);
		}
		return error("404", "no such auth call " + name);
	}

	private static Map<String, Object> publicUser(Map<String, Object> u, String token) {
		Map<String, Object> r = new LinkedHashMap<>();
		if (u == null)
			return r;
		for (Map.Entry<String, Object> e : u.entrySet())
			if (!e.getKey().equals("password"))
				r.put(e.getKey(), String.valueOf(e.getValue()));
		if (token != null)
			r.put("token", token);
		return r;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d)
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------------------------------
	// device tokens, logs, uploads, loyalty, cart, bookings, forms
	// ------------------------------------------------------------------------------------------

	/** POST registers (apptoken, devicetoken, platform); .../unregister drops; GET lists what is stored. */
	Object deviceToken(boolean unregister, Map<String, String> p) {
		String t = p.get("devicetoken");
		if (t == null || t.isEmpty()) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("data", new ArrayList<>(deviceTokens.values()));
			return r;
		}
		if (unregister)
			return deviceTokens.remove(t) != null ? error("200", "unregistered") : error("404", "unknown device token");
		deviceTokens.put(t, new LinkedHashMap<>(p));
		return error("200", "registered");
	}

	/** POST stores a log record (form or multipart; binary "data" parts are kept as text); GET lists them. */
	Object storeLog(String path, Map<String, String> p, Map<String, byte[]> files) {
		if (p.isEmpty() && files.isEmpty()) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("data", new ArrayList<>(logs));
			return r;
		}
		Map<String, Object> rec = new LinkedHashMap<>(p);
		for (Map.Entry<String, byte[]> f : files.entrySet())
			rec.put(f.getKey(), new String(f.getValue(), StandardCharsets.UTF_8));
		rec.put("received", String.valueOf(System.currentTimeMillis()));
		logs.add(rec);
		return error("200", "stored " + logs.size());
	}

	/** Multipart upload (client, userid, scope, timestamp, content_id, section, token, data); the image is then served by the CDN path. */
	Object storeImage(Map<String, String> p, Map<String, byte[]> files) {
		if (files.isEmpty()) {
			Map<String, Object> r = new LinkedHashMap<>();
			List<Object> out = new ArrayList<>();
			synchronized (uploadInfo) {
				for (Map<String, Object> u : uploadInfo)
					if (!p.containsKey("content_id") || p.get("content_id").equals(u.get("content_id")))
						out.add(u);
			}
			r.put("data", out);
			return r;
		}
		if (sessions.get(String.valueOf(p.get("token"))) == null)
			return error("401", "login required to upload");
		byte[] img = files.values().iterator().next();
		String fname = "upload_" + ids.incrementAndGet() + ".jpg";
		uploads.put(fname, img);
		Map<String, Object> info = new LinkedHashMap<>(p);
		info.remove("token");
		info.put("image", fname);
		info.put("url", "http://appman.appbuilder.example/images/" + fname);
		uploadInfo.add(info);
		return info;
	}

	/** task=trackshare records points (value) for the session's user; any task answers with the user's points and the awards. */
	Object loyalty(Map<String, String> p) throws IOException {
		String email = sessions.get(String.valueOf(p.get("token")));
		String task = p.getOrDefault("task", "");
		if (email == null && !task.isEmpty() && !task.equals("getawards"))
			return error("401", "login required");
		if (task.equals("trackshare")) {
			Map<String, Object> e = new LinkedHashMap<>(p);
			e.remove("token");
			e.put("email", email);
			e.put("points", p.getOrDefault("value", "1"));
			if ("daily_access".equals(p.get("channel")) && dailyAccessToday(email))
				e.put("points", "0"); // daily access earns once a day
			e.put("day", java.time.LocalDate.now().toString());
			loyaltyEvents.add(e);
		}
		long points = 0;
		synchronized (loyaltyEvents) {
			for (Map<String, Object> e : loyaltyEvents)
				if (email != null && email.equals(e.get("email")))
					points += (long) num(String.valueOf(e.get("points"))) ;
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", "200");
		r.put("points", String.valueOf(points));
		List<Object> awards = new ArrayList<>();
		for (Map<String, Object> a : readList("awards.json")) {
			Map<String, Object> m = new LinkedHashMap<>(a);
			m.put("achieved", points >= num(String.valueOf(a.get("points"))) ? "1" : "0");
			awards.add(m);
		}
		r.put("data", awards);
		return r;
	}

	/** GET answers the cart of session_id; POST task=add/remove/update/emptycart/setcustomer changes it. */
	Object cart(Map<String, String> p) throws IOException {
		String sid = p.getOrDefault("session_id", "");
		if (sid.isEmpty())
			sid = "s" + ids.incrementAndGet(); // a new cart: its id goes back as cart_id
		List<Map<String, Object>> items = carts.computeIfAbsent(sid, k -> Collections.synchronizedList(new ArrayList<>()));
		String task = p.getOrDefault("task", "");
		Map<String, Object> added = null;
		if (task.equals("emptycart"))
			items.clear();
		else if (task.equals("add")) {
			Map<String, Object> prod = null;
			for (Map<String, Object> it : readList("products.json"))
				if (String.valueOf(it.get("uniqueid")).equals(p.get("productid")))
					prod = it;
			if (prod == null)
				return error("404", "no such product " + p.get("productid"));
			int qty = (int) Math.max(1, num(p.getOrDefault("qty", "1")));
			for (Map<String, Object> it : items)
				if (String.valueOf(it.get("productid")).equals(p.get("productid"))) {
					it.put("qty", String.valueOf((int) num(String.valueOf(it.get("qty"))) + qty));
					added = it;
				}
			if (added == null) {
				added = new LinkedHashMap<>();
				added.put("uniqueid", Long.toHexString(ids.incrementAndGet())); // hex, as the cart screen reads row ids
				added.put("productid", prod.get("uniqueid"));
				added.put("title", prod.get("title"));
				added.put("image", prod.get("image"));
				added.put("price", String.format(java.util.Locale.ROOT, "%.2f", priceOf(prod))); // texts, as the cart screen shows them
				added.put("currency", currencyOf(prod));
				added.put("qty", String.valueOf(qty));
				items.add(added);
			}
		} else if (task.equals("remove"))
			items.removeIf(it -> String.valueOf(it.get("uniqueid")).equals(p.get("itemid")));
		else if (task.equals("update")) {
			for (Map<String, Object> it : items)
				if (String.valueOf(it.get("uniqueid")).equals(p.get("itemid")))
					it.put("qty", String.valueOf((int) Math.max(1, num(p.getOrDefault("qty", "1")))));
		} else if (task.equals("setcustomer")) {
			Map<String, Object> f = new LinkedHashMap<>(p);
			f.put("form", "setcustomer");
			forms.add(f);
		}
		double total = 0;
		int count = 0;
		for (Map<String, Object> it : items) {
			int q = (int) num(String.valueOf(it.get("qty")));
			count += q;
			total += q * num(String.valueOf(it.get("price")));
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", "200");
		r.put("session_id", sid);
		r.put("cart_id", sid);
		r.put("count", count);
		r.put("currency", items.isEmpty() ? "EUR" : items.get(0).get("currency"));
		r.put("total", Math.round(total * 100) / 100.0);
		r.put("items", new ArrayList<>(items));
		if (added != null)
			r.put("added_item", added);
		return r;
	}

	/** The product's price in its first currency (as the detail screen reads "prices"), else "price". */
	private static double priceOf(Map<String, Object> prod) {
		Object prices = prod.get("prices");
		if (prices instanceof Map && !((Map<?, ?>) prices).isEmpty())
			return num(String.valueOf(((Map<?, ?>) prices).values().iterator().next()));
		return num(String.valueOf(prod.get("price")));
	}

	private static Object currencyOf(Map<String, Object> prod) {
		Object prices = prod.get("prices");
		if (prices instanceof Map && !((Map<?, ?>) prices).isEmpty())
			return ((Map<?, ?>) prices).keySet().iterator().next();
		return "EUR";
	}

	private List<Map<String, Object>> bookingsFor(String courseId) {
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (bookings) {
			for (Map<String, Object> b : bookings)
				if (courseId.equals(b.get("uniqid")) || courseId.equals(b.get("course_id")))
					out.add(b);
		}
		return out;
	}

	/** POST books (any task other than cancel/list), task=cancel drops by booking_id, GET or task=list answers the bookings. */
	Object booking(Map<String, String> p) {
		String task = p.getOrDefault("task", p.getOrDefault("request_type", "book"));
		String user = p.getOrDefault("customerid", p.getOrDefault("usr", ""));
		Map<String, Object> r = new LinkedHashMap<>();
		if (task.equals("cancel")) {
			boolean gone = bookings.removeIf(b -> String.valueOf(b.get("booking_id")).equals(p.get("booking_id")));
			return gone ? error("200", "cancelled") : error("404", "no such booking");
		}
		if (!task.equals("list") && p.containsKey("uniqid")) {
			Map<String, Object> b = new LinkedHashMap<>(p);
			b.put("booking_id", "b" + ids.incrementAndGet());
			bookings.add(b);
			r.put("code", "200");
			r.put("message", "booked");
			List<Object> d = new ArrayList<>();
			d.add(b);
			r.put("data", d);
			return r;
		}
		List<Object> d = new ArrayList<>();
		synchronized (bookings) {
			for (Map<String, Object> b : bookings)
				if (user.isEmpty() || user.equals(b.get("customerid")) || user.equals(b.get("usr")))
					d.add(b);
		}
		r.put("data", d);
		r.put("next", "EOF");
		return r;
	}

	/** Any other posted form is stored by its name; a GET of the same name lists what was stored. */
	Object form(String name, Map<String, String> p) {
		if (p.isEmpty() || (p.size() <= 2 && p.containsKey("userid"))) {
			List<Object> d = new ArrayList<>();
			synchronized (forms) {
				for (Map<String, Object> f : forms)
					if (name.equals(f.get("form")))
						d.add(f);
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("data", d);
			return r;
		}
		Map<String, Object> f = new LinkedHashMap<>(p);
		f.put("form", name);
		f.put("uniqueid", "f" + ids.incrementAndGet());
		forms.add(f);
		Map<String, Object> r = error("200", "received");
		r.put("uniqueid", f.get("uniqueid"));
		return r;
	}

	// ------------------------------------------------------------------------------------------
	// video ads (the ad server of SmartClipActivity's preroll)
	// ------------------------------------------------------------------------------------------

	/** /ads?...&amp;cat=X: the VAST 2 document data/vast/X.xml, or a VAST without an ad (no fill) when there is none. */
	private void vast(HttpExchange ex, Map<String, String> p) throws IOException {
		String cat = p.getOrDefault("cat", "");
		File f = new File(new File(dataDir, "vast"), cat + ".xml");
		byte[] b = !cat.isEmpty() && !cat.contains("..") && !cat.contains("/") && f.isFile() ? Files.readAllBytes(f.toPath())
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"></VAST>\n".getBytes(StandardCharsets.UTF_8);
		send(ex, 200, "text/xml; charset=utf-8", b);
	}

	/** /vast/track?event=E&amp;...: records a tracking call (its parameters); without parameters lists the recorded ones. */
	Object adTrack(Map<String, String> p) {
		if (p.isEmpty()) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("data", new ArrayList<>(adTracking));
			return r;
		}
		Map<String, Object> t = new LinkedHashMap<>(p);
		t.put("received", String.valueOf(System.currentTimeMillis()));
		adTracking.add(t);
		return error("200", "tracked");
	}

	/** /vast/media/&lt;file&gt;: an ad's media file from data/vast. */
	private void adMedia(HttpExchange ex, String file) throws IOException {
		File f = new File(new File(dataDir, "vast"), file);
		if (!f.isFile() || file.contains("..")) {
			send(ex, 404, "text/plain", ("no media " + file).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = file.endsWith(".png") ? "image/png" : file.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ------------------------------------------------------------------------------------------
	// images and packs
	// ------------------------------------------------------------------------------------------

	/** /cdn/&lt;userid&gt;/&lt;WxH&gt;/&lt;file&gt; and /images/&lt;file&gt;: sample image or uploaded one (size ignored). */
	private void image(HttpExchange ex, String file) throws IOException {
		byte[] b = uploads.get(file);
		if (b == null) {
			File f = new File(new File(dataDir, "images"), file);
			if (!f.isFile() || file.contains("..")) {
				send(ex, 404, "text/plain", ("no image " + file).getBytes(StandardCharsets.UTF_8));
				return;
			}
			b = Files.readAllBytes(f.toPath());
		}
		send(ex, 200, file.endsWith(".png") ? "image/png" : "image/jpeg", b);
	}

	/** images_package.zip / fonts_android.zip: the files under data/images or data/fonts, zipped. */
	private void zip(HttpExchange ex, String dir) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			File[] fs = new File(dataDir, dir).listFiles();
			if (fs != null)
				for (File f : fs)
					if (f.isFile()) {
						z.putNextEntry(new ZipEntry(f.getName()));
						z.write(Files.readAllBytes(f.toPath()));
						z.closeEntry();
					}
		}
		send(ex, 200, "application/zip", bo.toByteArray());
	}

	/**
	 * Offline pack of a section's list, as a data source's read-only cache policy looks it up: one
	 * entry named by the MD5 of the list call with no allowed query items ("...getX.php?").
	 */
	private void listPack(HttpExchange ex, String kind) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry(md5("https://api.appbuilder.example/v2/get" + kind + ".php?")));
			z.write(Json.write(content(kind, new LinkedHashMap<>())).getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		send(ex, 200, "application/zip", bo.toByteArray());
	}

	// ------------------------------------------------------------------------------------------
	// http helpers
	// ------------------------------------------------------------------------------------------

	private static Map<String, Object> error(Object code, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code instanceof Integer ? code : String.valueOf(code));
		m.put("message", message);
		return m;
	}

	private static String first(Map<String, String> p, String... keys) {
		for (String k : keys)
			if (p.get(k) != null && !p.get(k).isEmpty())
				return p.get(k);
		return null;
	}

	private void sendFile(HttpExchange ex, String name) throws IOException {
		File f = new File(dataDir, name);
		send(ex, 200, "application/json", Files.readAllBytes(f.toPath()));
	}

	private static void json(HttpExchange ex, Object o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** Query strings like "?.php?userid=0" (from getBaseUrl("x.php?")) keep the part after the last '?'. */
	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			k = URLDecoder.decode(k, StandardCharsets.UTF_8);
			if (k.contains("?"))
				k = k.substring(k.lastIndexOf('?') + 1);
			into.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void readBody(HttpExchange ex, Map<String, String> form, Map<String, byte[]> files) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
			multipart(body, boundary, form, files);
		} else if (type.contains("json")) {
			Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
			if (o instanceof Map)
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					form.put(String.valueOf(e.getKey()), e.getValue() instanceof String ? (String) e.getValue() : Json.write(e.getValue()));
		} else
			parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			int dataStart = headEnd + 4, dataEnd = next - 2;
			byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			if (filename != null || head.toLowerCase().contains("application/octet-stream"))
				files.put(name, data);
			else
				form.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attr(String head, String a) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] h, byte[] n, int from) {
		outer: for (int i = from; i <= h.length - n.length; i++) {
			for (int j = 0; j < n.length; j++)
				if (h[i + j] != n[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- places by distance, news location filter ----

	/** Places and points of interest asked for from a position come nearest first. */
	@SuppressWarnings("unchecked")
	private static void byDistance(String kind, List<Object> items) {
		if (!kind.equals("locations") && !kind.equals("poi"))
			return;
		items.sort(java.util.Comparator.comparingDouble(o -> {
			Object d = ((Map<String, Object>) o).get("distance");
			return d == null ? Double.MAX_VALUE : num(String.valueOf(d));
		}));
	}

	/** The news' location filter (getnews.php?filter_type=locations): {"filters":[{"data":[{name,address,uniqueid}]}]}. */
	private Object newsLocationFilter() throws IOException {
		List<Object> data = new ArrayList<>();
		for (Map<String, Object> it : readList("locations.json")) {
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("name", it.get("name"));
			d.put("address", it.get("address"));
			d.put("uniqueid", it.get("uniqueid"));
			data.add(d);
		}
		Map<String, Object> filter = new LinkedHashMap<>();
		filter.put("data", data);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("filters", java.util.Collections.singletonList(filter));
		return r;
	}

	// ---- settings document ----

	/**
	 * The settings document: data/settings.json, or with -Dbackend.settings=FILE (read per request)
	 * data/FILE laid over it: its "settings" replace those of the same key, its other members
	 * (e.g. "controllers") replace the whole member.
	 */
	private void settings(HttpExchange ex) throws IOException {
		String over = System.getProperty("backend.settings", "");
		if (over.isEmpty() || over.equals("settings.json")) {
			sendFile(ex, "settings.json");
			return;
		}
		Map<String, Object> doc = settingsDoc();
		if (doc == null) {
			send(ex, 404, "application/json", Json.write(error("404", "no settings file " + over)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		json(ex, doc);
	}

	/** The settings document as served (see settings); null when -Dbackend.settings names no file. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> settingsDoc() throws IOException {
		Map<String, Object> doc = (Map<String, Object>) readData("settings.json");
		String over = System.getProperty("backend.settings", "");
		if (over.isEmpty() || over.equals("settings.json"))
			return doc;
		Map<String, Object> top = (Map<String, Object>) readData(over);
		if (top == null)
			return null;
		for (Map.Entry<String, Object> e : top.entrySet()) {
			if (!e.getKey().equals("settings")) {
				doc.put(e.getKey(), e.getValue());
				continue;
			}
			Map<Object, Map<String, Object>> byKey = new LinkedHashMap<>();
			for (Map<String, Object> s : (List<Map<String, Object>>) doc.get("settings"))
				byKey.put(s.get("key"), s);
			for (Map<String, Object> s : (List<Map<String, Object>>) e.getValue())
				byKey.put(s.get("key"), s);
			doc.put("settings", new ArrayList<>(byKey.values()));
		}
		return doc;
	}

	// ---- vouchers and loyalty awards ----

	/** getuservouchers with vcode: the one voucher of that code, as the voucher detail reads it (its fields at the top level). */
	Object userVoucher(Map<String, String> p) throws IOException {
		if (sessions.get(String.valueOf(p.get("token"))) == null)
			return error("401", "login required");
		for (Map<String, Object> v : readList("uservouchers.json"))
			if (String.valueOf(v.get("vcode")).equals(p.get("vcode")))
				return v;
		return error("404", "no voucher " + p.get("vcode"));
	}

	/** Whether the user's daily access was already tracked today. */
	boolean dailyAccessToday(String email) {
		String today = java.time.LocalDate.now().toString();
		synchronized (loyaltyEvents) {
			for (Map<String, Object> e : loyaltyEvents)
				if (email.equals(e.get("email")) && "daily_access".equals(e.get("channel")) && today.equals(e.get("day")))
					return true;
		}
		return false;
	}

	/** Each user's redeemed awards: email -> award uniqueids, in the order redeemed. */
	final Map<String, List<String>> redemptions = new ConcurrentHashMap<>();

	/**
	 * loyaltymanager.php getawards (with award_id: that award alone) and redeem (award_id): the
	 * session user's points as loyalty_center (the user's "points" in users.json, plus trackshare
	 * points, less the points of the awards redeemed) and the awards with their state for the user.
	 * A redeem answers an alert action: done (the points go down), or refused when the award is
	 * already redeemed or costs more points than the user has.
	 */
	@SuppressWarnings("unchecked")
	Object loyaltyAwards(Map<String, String> p) throws IOException {
		String email = sessions.get(String.valueOf(p.get("token")));
		String task = p.getOrDefault("task", "");
		if (email == null && task.equals("redeem"))
			return error("401", "login required");
		List<String> mine = email == null ? new ArrayList<>() : redemptions.computeIfAbsent(email, k -> Collections.synchronizedList(new ArrayList<>()));
		List<Map<String, Object>> awards = readList("awards.json");
		long points = 0;
		if (email != null) {
			for (Map<String, Object> u : readList("users.json"))
				if (email.equals(u.get("email")) && u.get("points") != null)
					points += (long) num(String.valueOf(u.get("points")));
			synchronized (loyaltyEvents) {
				for (Map<String, Object> e : loyaltyEvents)
					if (email.equals(e.get("email")))
						points += (long) num(String.valueOf(e.get("points")));
			}
			for (Map<String, Object> a : awards)
				if (mine.contains(String.valueOf(a.get("uniqueid"))))
					points -= (long) num(String.valueOf(a.get("points")));
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", "200");
		if (task.equals("redeem")) {
			Map<String, Object> award = null;
			for (Map<String, Object> a : awards)
				if (String.valueOf(a.get("uniqueid")).equals(p.get("award_id")))
					award = a;
			if (award == null)
				return error("404", "no award " + p.get("award_id"));
			long cost = (long) num(String.valueOf(award.get("points")));
			String message;
			if (mine.contains(String.valueOf(award.get("uniqueid")))) {
				r.put("code", "409");
				message = award.get("title") + " is already redeemed.";
			} else if (cost > points) {
				r.put("code", "403");
				message = "Not enough points for " + award.get("title") + ": it takes " + cost + ", you have " + points + ".";
			} else {
				mine.add(String.valueOf(award.get("uniqueid")));
				points -= cost;
				message = award.get("title") + " redeemed. Points left: " + points + ".";
			}
			Map<String, Object> args = new LinkedHashMap<>();
			args.put("title", award.get("title"));
			args.put("message", message);
			args.put("dismiss_caption", "OK");
			r.put("class", "ShowAlert");
			r.put("args", args);
		}
		Map<String, Object> center = new LinkedHashMap<>();
		center.put("points", String.valueOf(points));
		r.put("loyalty_center", center);
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : awards) {
			String id = String.valueOf(a.get("uniqueid"));
			if (p.get("award_id") != null && !task.equals("redeem") && !id.equals(p.get("award_id")))
				continue;
			long cost = (long) num(String.valueOf(a.get("points")));
			Map<String, Object> m = new LinkedHashMap<>(a);
			m.put("redeemed", mine.contains(id) ? "1" : "0");
			m.put("status", cost + " points, " + (mine.contains(id) ? "redeemed" : cost <= points ? "available" : "more points needed"));
			out.add(m);
		}
		if (p.get("award_id") != null && !task.equals("redeem")) {
			// the award's rules line, bound by the rules component of the award's screen
			for (Object o : out)
				((Map<String, Object>) o).put("rules", "I accept the rules of the Lakeside loyalty programme.");
			Map<String, Object> field = new LinkedHashMap<>();
			field.put("field", "rules");
			field.put("target", "rules_desc_lbl");
			field.put("type", "string");
			field.put("format", "");
			field.put("args", new LinkedHashMap<>());
			Map<String, Object> binding = new LinkedHashMap<>();
			binding.put("name", "rules");
			binding.put("template", "miadisclaimerview");
			binding.put("descriptor", List.of(field));
			r.put("bindings", List.of(binding));
		}
		r.put("data", out);
		r.put("next", "EOF");
		return r;
	}

	// ---- web pages ----

	/** Paths of the web pages served (host www.default-home.example), in order. */
	public final List<String> webPages = Collections.synchronizedList(new ArrayList<>());

	/** The sample home page site: data/web/<path>, "/" being index.html. */
	private void webPage(HttpExchange ex, String path) throws IOException {
		File f = new File(new File(dataDir, "web"), path.equals("/") ? "index.html" : path.substring(1));
		if (!f.isFile()) {
			send(ex, 404, "text/plain", ("no such page " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		webPages.add(path);
		send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
	}

	// ---- booking planner and bookings ----

	/**
	 * getplanner as the booking screens call it: week_day is the day's weekday number (0 Sunday .. 6
	 * Saturday), the day its next date from today (today included), and the weekly slots of that
	 * weekday (their week_day 1 Monday .. 7 Sunday) are listed with that date and their places for
	 * the token's user; with uniqid the one slot as a detail, its places under booking_options.
	 */
	Object planner(Map<String, String> p) throws IOException {
		String day = p.get("week_day"), uniqid = p.get("uniqid"), location = p.get("location_id");
		java.time.LocalDate date = java.time.LocalDate.now();
		while (day != null && !day.isEmpty() && date.getDayOfWeek().getValue() % 7 != Integer.parseInt(day))
			date = date.plusDays(1);
		String email = sessions.get(String.valueOf(p.get("token")));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> it : readList("planner.json")) {
			String id = String.valueOf(it.get("uniqueid"));
			if (uniqid != null && !uniqid.isEmpty() ? !uniqid.equals(id)
					: !String.valueOf(date.getDayOfWeek().getValue()).equals(String.valueOf(it.get("week_day"))))
				continue;
			if (location != null && !location.isEmpty() && !location.equals(String.valueOf(it.get("location_id"))))
				continue;
			List<Map<String, Object>> booked = bookingsFor(id);
			String mine = "";
			for (Map<String, Object> b : booked)
				if (email != null && email.equals(b.get("usr")))
					mine = String.valueOf(b.get("booking_id"));
			Map<String, Object> places = new LinkedHashMap<>();
			places.put("available", String.valueOf((int) num(String.valueOf(it.get("places"))) - booked.size()));
			places.put("booked", String.valueOf(booked.size()));
			places.put("queue", "0");
			places.put("closed", "0");
			places.put("user_status", mine.isEmpty() ? "available" : "booked");
			places.put("booking_id", mine);
			Map<String, Object> m = new LinkedHashMap<>(it);
			m.put("name", it.get("title"));
			m.put("date", date.toString());
			m.put("weekday", String.valueOf(date.getDayOfWeek().getValue() % 7)); // 0 Sunday .. 6 Saturday
			m.put("is_bookable", "1");
			if (uniqid != null && !uniqid.isEmpty()) {
				m.put("booking_options", places);
				return m;
			}
			m.putAll(places);
			out.add(m);
		}
		if (uniqid != null && !uniqid.isEmpty())
			return error("404", "no planner item " + uniqid);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("data", out);
		r.put("next", "EOF");
		r.put("deleted", new ArrayList<>());
		return r;
	}

	/**
	 * bookingprovider as the booking screen posts it: task bookitem (or enqueueitem) books the planner
	 * slot booking_id for the token's user, on the slot's next date; without a session it is refused.
	 * Other calls as booking().
	 */
	Object bookingTask(Map<String, String> p) throws IOException {
		String task = p.getOrDefault("task", "");
		if (!task.equals("bookitem") && !task.equals("enqueueitem"))
			return booking(p);
		String email = sessions.get(String.valueOf(p.get("token")));
		if (email == null)
			return error("401", "login required");
		for (Map<String, Object> it : readList("planner.json")) {
			String id = String.valueOf(it.get("uniqueid"));
			if (!id.equals(p.get("booking_id")))
				continue;
			java.time.LocalDate date = java.time.LocalDate.now();
			while (!String.valueOf(date.getDayOfWeek().getValue()).equals(String.valueOf(it.get("week_day"))))
				date = date.plusDays(1);
			Map<String, Object> b = new LinkedHashMap<>(it);
			b.put("uniqid", id);
			b.put("name", it.get("title"));
			b.put("date", date.toString());
			b.put("usr", email);
			b.put("status", "booked");
			b.put("user_can_interact", "1");
			b.put("booking_id", "b" + ids.incrementAndGet());
			bookings.add(b);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("reservation_count", String.valueOf(bookingsFor(id).size()));
			d.put("queue_count", "0");
			d.put("available_units", String.valueOf((int) num(String.valueOf(it.get("places"))) - bookingsFor(id).size()));
			d.put("is_bookable", "1");
			d.put("published", "1");
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("status", "success");
			r.put("data", d);
			return r;
		}
		return error("404", "no planner item " + p.get("booking_id"));
	}

	/** getuserbookings: the bookings of the token's user, newest last. */
	Object userBookings(Map<String, String> p) {
		String email = sessions.get(String.valueOf(p.get("token")));
		List<Object> d = new ArrayList<>();
		synchronized (bookings) {
			for (Map<String, Object> b : bookings)
				if (email != null && email.equals(b.get("usr")))
					d.add(b);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("data", d);
		r.put("next", "EOF");
		return r;
	}

	/** Runs the stand-in alone: java ... backend.BackendServer [dataDir] [httpPort] [httpsPort]. */
	public static void main(String[] args) throws Exception {
		File data = args.length > 0 ? new File(args[0]) : defaultDataDir();
		int hp = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int sp = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		BackendServer s = start(data, hp, sp);
		System.out.println("backend stand-in on http://127.0.0.1:" + s.httpPort() + " and https://127.0.0.1:" + s.httpsPort()
				+ " serving " + data);
		Thread.currentThread().join();
	}
}
