// Stands in for the Elrenia server (core.service.example) and for the part of Facebook's Graph API
// the app uses (under /graph). State lives in memory, seeded from stubs/server/data.json.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every answer is computed from the state and the request. URLs in the state hold the literal
 * "{BASE}", replaced by url() when an answer is written.
 */
public class StubServer {

	private static final String BASE = "{BASE}";
	private static final String SESSION_COOKIE = "session";
	private static final long TOKEN_LIFETIME = 5184000; // seconds, 60 days
	private static final int IMAGE_SIZE = 64;

	private final JSONObject mState;
	private final SecureRandom mRandom = new SecureRandom();
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private String sUrl;

	private StubServer(JSONObject state) {
		mState = state;
	}

	/** Binds 127.0.0.1 on a free port, with the state of data.json. */
	public static StubServer start() {
		return start(0);
	}

	private static StubServer start(int port) {
		try {
			StubServer oServer = new StubServer(new JSONObject(readSeed()));
			oServer.listen(port);
			return oServer;
		} catch (Exception e) {
			throw new RuntimeException("StubServer could not start", e);
		}
	}

	public static void main(String[] args) {
		StubServer oServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(oServer.url());
	}

	public String url() {
		return sUrl;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The live state; request handling synchronizes on it. */
	public JSONObject state() {
		return mState;
	}

	private static String readSeed() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubs/server/data.json");
		if (in == null) in = Thread.currentThread().getContextClassLoader().getResourceAsStream("stubs/server/data.json");
		String sSeed = readBody(in);
		in.close();
		return sSeed;
	}

	private void listen(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread oThread = new Thread(r, "StubServer");
				oThread.setDaemon(true);
				return oThread;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
		sUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/* ******************
	 * *** H T T P ***
	 * ******************/

	/** An answer: status, body, content type and extra headers. */
	private static class Reply {
		int iStatus;
		byte[] aBody;
		String sType = "application/json; charset=UTF-8";
		Map<String, String> mHeaders = new HashMap<String, String>();

		Reply(int status, String body) {
			iStatus = status;
			try {
				aBody = body.getBytes("UTF-8");
			} catch (IOException e) {}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply oReply;
		try {
			String sMethod = exchange.getRequestMethod();
			// Read from the raw target: URI takes "//services/auth" (the web dialogs) for a host.
			String sTarget = exchange.getRequestURI().toString();
			int iQuery = sTarget.indexOf('?');
			Map<String, String> params = parseForm(iQuery < 0 ? null : sTarget.substring(iQuery + 1));
			// Ids in the path come from URLEncoder; "//services/auth" and "/services/" reach the plain path.
			String sPath = URLDecoder.decode(iQuery < 0 ? sTarget : sTarget.substring(0, iQuery), "UTF-8").replaceAll("/+", "/");
			if (sPath.length() > 1 && sPath.endsWith("/")) sPath = sPath.substring(0, sPath.length() - 1);
			if (sMethod.equals("POST")) params.putAll(parseForm(readBody(exchange.getRequestBody())));

			if (sMethod.equals("GET") && sPath.startsWith("/images/")) {
				oReply = image(sPath.substring(8));
			} else {
				synchronized (mState) {
					oReply = route(sMethod, sPath, params, exchange.getRequestHeaders());
				}
				// Placeholders become this server's address.
				oReply.aBody = new String(oReply.aBody, "UTF-8").replace(BASE, sUrl).getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			oReply = error(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", oReply.sType);
		for (Map.Entry<String, String> entry : oReply.mHeaders.entrySet()) {
			exchange.getResponseHeaders().add(entry.getKey(), entry.getValue());
		}
		exchange.sendResponseHeaders(oReply.iStatus, oReply.aBody.length == 0 ? -1 : oReply.aBody.length);
		exchange.getResponseBody().write(oReply.aBody);
		exchange.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[4096];
		int iRead;
		while ((iRead = in.read(aBuffer)) != -1) out.write(aBuffer, 0, iRead);
		return out.toString("UTF-8");
	}

	/** Query string or x-www-form-urlencoded body; a repeated key keeps its last value. */
	private static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (s == null || s.length() == 0) return params;
		for (String sPair : s.split("&")) {
			if (sPair.length() == 0) continue;
			int i = sPair.indexOf('=');
			String sKey = i < 0 ? sPair : sPair.substring(0, i);
			String sValue = i < 0 ? "" : sPair.substring(i + 1);
			params.put(URLDecoder.decode(sKey, "UTF-8"), URLDecoder.decode(sValue, "UTF-8"));
		}
		return params;
	}

	private static Reply ok(Object data) throws JSONException {
		return new Reply(200, new JSONObject().put("data", data).toString());
	}

	private static Reply error(int status, String message) {
		try {
			return new Reply(status, new JSONObject().put("error", message).toString());
		} catch (JSONException e) {
			return new Reply(status, "");
		}
	}

	/** A small solid PNG whose colour comes from the name. */
	private static Reply image(String name) throws IOException {
		BufferedImage oImage = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		int iColor = 0xFF000000 | (name.hashCode() & 0xFFFFFF);
		for (int y = 0; y < IMAGE_SIZE; y++) {
			for (int x = 0; x < IMAGE_SIZE; x++) oImage.setRGB(x, y, iColor);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(oImage, "png", out);
		Reply oReply = new Reply(200, "");
		oReply.aBody = out.toByteArray();
		oReply.sType = "image/png";
		return oReply;
	}

	/* ******************
	 * *** R O U T E S ***
	 * ******************/

	private Reply route(String method, String path, Map<String, String> params, Headers headers) throws JSONException {
		if (path.startsWith("/graph/")) return graph(method, path.substring(7), params);
		if (method.equals("POST") && path.equals("/session")) return session(params, headers);
		if (method.equals("GET") && path.equals("/services/auth")) return serviceAuth(params);
		// Asked by the application at start, before any session.
		if (method.equals("GET") && path.equals("/services/facebook/permissions")) {
			return ok(new JSONObject().put("needed", mState.getJSONArray("fb_permissions")));
		}
		if (sessionOf(headers) == null) return error(401, "Missing session");

		String[] aSeg = path.substring(1).split("/");
		String sFirst = aSeg[0];
		if (path.equals("/settings")) return settings(method, params);
		if (path.equals("/friends") && method.equals("GET")) {
			return ok(new JSONObject().put("friends", new JSONObject().put("Friends", new JSONObject().put("Friend", user().getJSONArray("friends")))));
		}
		if (path.equals("/messages/invite") && method.equals("POST")) return invite(params);
		if (path.equals("/services") && method.equals("GET")) return ok(serviceList());
		if (sFirst.equals("services") && aSeg.length == 2) return service(method, aSeg[1], params);
		if (path.equals("/streams") && method.equals("GET")) return streams(params.get("stream_types"), true);
		if (path.equals("/streams/crawl") && method.equals("POST")) return crawlAll(params);
		if (sFirst.equals("streams") && aSeg.length == 3) return stream(method, aSeg[1], aSeg[2], params);
		if (sFirst.equals("users") && aSeg.length == 3 && aSeg[2].equals("markedItems") && method.equals("GET")) {
			return markedItems(params.containsKey("types") ? params.get("types") : "curations,favorites");
		}
		if (sFirst.equals("items") && aSeg.length == 3) return item(method, aSeg[1], aSeg[2], params);
		return error(404, "No such call: " + method + " " + path);
	}

	private JSONObject user() throws JSONException {
		return mState.getJSONObject("user");
	}

	/** The session id of the request's cookie, or null when it names no open session. */
	private String sessionOf(Headers headers) throws JSONException {
		if (headers.get("Cookie") == null) return null;
		for (String sHeader : headers.get("Cookie")) {
			for (String sCookie : sHeader.split(";")) {
				String[] aPair = sCookie.trim().split("=", 2);
				if (aPair.length == 2 && aPair[0].equals(SESSION_COOKIE) && mState.getJSONObject("sessions").has(aPair[1])) {
					return aPair[1];
				}
			}
		}
		return null;
	}

	private String randomHex(int bytes) {
		byte[] a = new byte[bytes];
		mRandom.nextBytes(a);
		StringBuilder sb = new StringBuilder();
		for (byte b : a) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private int nextSeq() throws JSONException {
		int i = mState.getInt("seq") + 1;
		mState.put("seq", i);
		return i;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/* *** S E S S I O N *** */

	/**
	 * With an access_token from /graph/oauth/access_token for the Graph user, opens a session
	 * and sets its cookie. Without one, an open session (cookie) is answered again.
	 */
	private Reply session(Map<String, String> params, Headers headers) throws JSONException {
		String sSession = sessionOf(headers);
		JSONArray aBefore = new JSONArray(user().getJSONArray("devices").toString());
		if (params.containsKey("access_token")) {
			JSONObject oToken = graphToken(params.get("access_token"));
			if (oToken == null || !user().getString("id").equals(params.get("user_id"))) {
				return error(403, "Invalid access_token or user_id");
			}
			sSession = randomHex(16);
			String sDevice = params.containsKey("device") ? params.get("device") : "android";
			JSONObject oSession = new JSONObject().put("user_id", user().getString("id")).put("device", sDevice)
					.put("device_version", params.get("device_version")).put("device_token", params.get("device_token"))
					.put("created", now());
			mState.getJSONObject("sessions").put(sSession, oSession);
			// Services the device already holds tokens for, e.g. services[0][service_name]=gdrive.
			for (int i = 0; params.containsKey("services[" + i + "][service_name]"); i++) {
				JSONObject oService = mState.getJSONObject("services").optJSONObject(params.get("services[" + i + "][service_name]"));
				if (oService != null) {
					oService.put("state", "valid");
					oService.put("service_user_id", params.get("services[" + i + "][service_user_id]"));
					oService.put("access_token", params.get("services[" + i + "][access_token]"));
				}
			}
			boolean bKnown = false;
			for (int i = 0; i < aBefore.length(); i++) bKnown |= aBefore.getString(i).equals(sDevice);
			if (!bKnown) user().getJSONArray("devices").put(sDevice);
		} else if (sSession == null) {
			return error(403, "No access_token");
		}
		JSONObject oData = new JSONObject().put("session_id", sSession).put("services", serviceList())
				.put("devices", aBefore).put("new_user", aBefore.length() == 0);
		Reply oReply = ok(oData);
		oReply.mHeaders.put("Set-Cookie", SESSION_COOKIE + "=" + sSession + "; Path=/");
		return oReply;
	}

	private Reply settings(String method, Map<String, String> params) throws JSONException {
		JSONObject oSettings = mState.getJSONObject("settings");
		if (method.equals("POST")) {
			for (String sKey : new String[] {"push_android", "publish_on_timeline"}) {
				if (params.containsKey(sKey)) oSettings.put(sKey, params.get(sKey));
			}
		} else if (!method.equals("GET")) {
			return error(405, "Method not allowed");
		}
		return ok(oSettings);
	}

	private Reply invite(Map<String, String> params) throws JSONException {
		String sDestination = params.get("destination");
		mState.getJSONArray("invites").put(new JSONObject().put("channel", params.get("channel"))
				.put("destination", sDestination).put("date", now()));
		String sMessage = user().getString("name") + " invites you to Elrenia, all your photos in one place: " + BASE + "/invite/" + user().getString("id");
		return ok(new JSONObject().put("message", sMessage).put("destination", sDestination));
	}

	/* *** S E R V I C E S *** */

	private JSONArray serviceList() throws JSONException {
		JSONArray aServices = new JSONArray();
		JSONObject oServices = mState.getJSONObject("services");
		for (Iterator<?> it = oServices.keys(); it.hasNext();) aServices.put(oServices.get((String) it.next()));
		return aServices;
	}

	private boolean serviceValid(String name) throws JSONException {
		JSONObject oService = mState.getJSONObject("services").optJSONObject(name);
		return oService != null && oService.getString("state").equals("valid");
	}

	/** POST connects the service with the given token (Google Drive), DELETE disconnects it. */
	private Reply service(String method, String name, Map<String, String> params) throws JSONException {
		JSONObject oService = mState.getJSONObject("services").optJSONObject(name);
		if (oService == null) return error(404, "No such service: " + name);
		if (method.equals("POST")) {
			oService.put("state", "valid");
			if (params.containsKey("access_token")) oService.put("access_token", params.get("access_token"));
			if (params.containsKey("service_user_id")) oService.put("service_user_id", params.get("service_user_id"));
		} else if (method.equals("DELETE")) {
			oService.put("state", "invalid");
		} else {
			return error(405, "Method not allowed");
		}
		return ok(serviceList());
	}

	/** The service's sign-in page: the user accepts at once, then goes back to redirect_uri. */
	private Reply serviceAuth(Map<String, String> params) throws JSONException {
		JSONObject oService = mState.getJSONObject("services").optJSONObject(String.valueOf(params.get("service_name")));
		if (oService == null || !user().getString("id").equals(params.get("elrenia_user_id"))) {
			return error(400, "Unknown service_name or elrenia_user_id");
		}
		oService.put("state", "valid");
		Reply oReply = new Reply(302, "");
		oReply.sType = "text/html";
		oReply.mHeaders.put("Location", params.containsKey("redirect_uri") ? params.get("redirect_uri") : "/");
		return oReply;
	}

	/* *** S T R E A M S *** */

	private JSONObject findStream(String id) throws JSONException {
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			if (aStreams.getJSONObject(i).getJSONObject("attributes").getString("id").equals(id)) return aStreams.getJSONObject(i);
		}
		return null;
	}

	private static String type(JSONObject stream) throws JSONException {
		return stream.getJSONObject("attributes").getString("type");
	}

	/** A stream's items; the Favorites stream holds the favorited items of every service. */
	private JSONArray streamItems(JSONObject stream) throws JSONException {
		if (!type(stream).equals("Favorites")) return stream.getJSONArray("items");
		JSONArray aItems = new JSONArray();
		JSONObject oFavorites = mState.getJSONObject("favorites");
		for (Iterator<?> it = oFavorites.keys(); it.hasNext();) {
			JSONArray aIds = oFavorites.getJSONArray((String) it.next());
			for (int i = 0; i < aIds.length(); i++) {
				JSONObject oItem = findItem(aIds.getString(i));
				if (oItem != null) aItems.put(oItem);
			}
		}
		return aItems;
	}

	/** An item of a stream by ObjectID, ServicePictureID or ElreniaID. */
	private JSONObject findItem(String id) throws JSONException {
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONArray aItems = aStreams.getJSONObject(i).optJSONArray("items");
			for (int j = 0; aItems != null && j < aItems.length(); j++) {
				JSONObject oItem = aItems.getJSONObject(j);
				if (id.equals(oItem.getString("ObjectID")) || id.equals(oItem.getString("ServicePictureID")) || id.equals(oItem.getString("ElreniaID"))) {
					return oItem;
				}
			}
		}
		return null;
	}

	private JSONObject itemOut(JSONObject item) throws JSONException {
		JSONObject oItem = new JSONObject(item.toString());
		oItem.put("CommentCount", entries("comments", item.getString("ServicePictureID"), false).length());
		return oItem;
	}

	private JSONObject streamOut(JSONObject stream) throws JSONException {
		JSONArray aItems = streamItems(stream);
		JSONObject oFirst = aItems.length() > 0 ? aItems.getJSONObject(0) : null;
		return new JSONObject().put("attributes", new JSONObject(stream.getJSONObject("attributes").toString()))
				.put("CoverImageFull", oFirst != null ? oFirst.getString("ImageURL_Large") : "")
				.put("TotalCount", aItems.length())
				.put("Status", stream.optString("Status", "done"))
				.put("CoverMediaType", oFirst != null ? oFirst.getString("MediaType") : "photo");
	}

	/** Category streams show only while their service is valid. */
	private boolean visible(JSONObject stream, String types) throws JSONException {
		if (types != null && !("," + types.toLowerCase() + ",").contains("," + type(stream).toLowerCase() + ",")) return false;
		return !type(stream).equals("Category") || serviceValid(stream.getJSONObject("attributes").getString("serviceInternalName"));
	}

	/** The streams of the given types; with finish, those crawling are done once listed. */
	private Reply streams(String types, boolean finish) throws JSONException {
		JSONArray aOut = new JSONArray();
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONObject oStream = aStreams.getJSONObject(i);
			if (visible(oStream, types)) aOut.put(streamOut(oStream));
			if (finish) oStream.put("Status", "done");
		}
		return ok(new JSONObject().put("StreamSet", new JSONObject().put("Stream", aOut)));
	}

	private Reply crawlAll(Map<String, String> params) throws JSONException {
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONObject oStream = aStreams.getJSONObject(i);
			if (type(oStream).equals("Category") && visible(oStream, null)) oStream.put("Status", "crawling");
		}
		return streams(params.get("stream_types"), false);
	}

	private Reply stream(String method, String id, String action, Map<String, String> params) throws JSONException {
		JSONObject oStream = findStream(id);
		if (oStream == null) return error(404, "No such stream: " + id);
		if (method.equals("GET") && action.equals("items")) {
			JSONArray aItems = streamItems(oStream);
			int iOffset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
			int iLimit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 30;
			JSONArray aSlides = new JSONArray();
			for (int i = iOffset; i < aItems.length() && i < iOffset + iLimit; i++) aSlides.put(itemOut(aItems.getJSONObject(i)));
			oStream.put("Status", "done");
			return ok(new JSONObject().put("Stream", new JSONObject().put("attributes", oStream.getJSONObject("attributes")).put("Slide", aSlides)));
		}
		if (method.equals("POST") && action.equals("crawl")) {
			oStream.put("Status", "crawling");
			return ok(streamOut(oStream));
		}
		if (method.equals("POST") && action.equals("view")) {
			JSONObject oViews = mState.getJSONObject("views");
			oViews.put(id, oViews.optInt(id) + 1);
			return ok(new JSONObject().put("id", id).put("views", oViews.getInt(id)));
		}
		return error(404, "No such call: " + method + " /streams/" + id + "/" + action);
	}

	private Reply markedItems(String types) throws JSONException {
		JSONObject oData = new JSONObject();
		for (String sType : types.split(",")) {
			JSONObject oMarked = mState.optJSONObject(sType.trim());
			if (oMarked == null) continue;
			JSONArray aGroups = new JSONArray();
			for (Iterator<?> it = oMarked.keys(); it.hasNext();) {
				String sService = (String) it.next();
				aGroups.put(new JSONObject().put("service_name", sService).put("items", oMarked.getJSONArray(sService)));
			}
			oData.put(sType.trim(), new JSONObject().put("items", aGroups));
		}
		return ok(oData);
	}

	/* *** I T E M S *** */

	/** The likes, comments or shares of an item id; the stored array is made when create is set. */
	private JSONArray entries(String kind, String id, boolean create) throws JSONException {
		JSONObject oKind = mState.getJSONObject(kind);
		if (!oKind.has(id)) {
			if (!create) return new JSONArray();
			oKind.put(id, new JSONArray());
		}
		return oKind.getJSONArray(id);
	}

	/** Who the session user is on a service: {user_id, real_name, alias, profile_pic}. */
	private JSONObject identity(String service) throws JSONException {
		JSONObject oUser = new JSONObject().put("user_id", user().getString("id")).put("real_name", user().getString("name"))
				.put("alias", user().getString("name")).put("profile_pic", BASE + "/images/friend_" + user().getString("id") + ".png");
		JSONObject oService = mState.getJSONObject("services").optJSONObject(service);
		if (service.equals("twitter") && oService != null) {
			JSONObject oToken = new JSONObject(oService.getString("access_token"));
			oUser.put("user_id", oToken.getString("user_id")).put("alias", oToken.getString("screen_name"))
					.put("profile_pic", BASE + "/images/tw_" + oToken.getString("screen_name") + ".png");
		} else if (service.equals("instagram") && oService != null) {
			JSONObject oToken = new JSONObject(oService.getString("access_token")).getJSONObject("user");
			oUser.put("user_id", oToken.getString("id")).put("alias", oToken.getString("username"))
					.put("profile_pic", oToken.getString("profile_picture"));
		}
		return oUser;
	}

	private static int indexOfUser(JSONArray entries, String userId) throws JSONException {
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getJSONObject("user").getString("user_id").equals(userId)) return i;
		}
		return -1;
	}

	/** Likes and shares are stored as {user_id, profile_pic}, answered as {user:{...}}. */
	private static JSONArray wrapUsers(JSONArray users) throws JSONException {
		JSONArray aOut = new JSONArray();
		for (int i = 0; i < users.length(); i++) aOut.put(new JSONObject().put("user", users.getJSONObject(i)));
		return aOut;
	}

	private Reply item(String method, String id, String action, Map<String, String> params) throws JSONException {
		JSONObject oItem = findItem(id);
		String sService = params.get("service_name");
		// Stored under the item's ServicePictureID (likes, comments, shares) or ObjectID (favorites).
		String sKey = oItem != null ? oItem.getString("ServicePictureID") : id;
		String sObject = oItem != null ? oItem.getString("ObjectID") : id;
		if (sService == null) sService = oItem != null ? oItem.getString("Service") : "facebook";
		JSONObject oMe = identity(sService);
		String sMe = oMe.getString("user_id");

		if (action.equals("like") || (action.equals("share") && !method.equals("DELETE"))) {
			String sKind = action.equals("like") ? "likes" : "shares";
			int iMine = indexOfUser(wrapUsers(entries(sKind, sKey, false)), sMe);
			if (method.equals("POST") && iMine < 0) {
				entries(sKind, sKey, true).put(new JSONObject().put("user_id", sMe).put("profile_pic", oMe.getString("profile_pic")));
			} else if (method.equals("DELETE") && iMine >= 0) {
				entries(sKind, sKey, true).remove(iMine);
			}
			JSONArray aWrapped = wrapUsers(entries(sKind, sKey, false));
			JSONObject oData = new JSONObject().put("count", aWrapped.length()).put("entities", aWrapped);
			if (action.equals("like")) oData.put("userLikes", indexOfUser(aWrapped, sMe) >= 0);
			return ok(oData);
		}
		if (action.equals("comment") && (method.equals("GET") || method.equals("POST"))) {
			if (method.equals("POST")) {
				entries("comments", sKey, true).put(new JSONObject().put("id", "c-" + nextSeq())
						.put("content", String.valueOf(params.get("text"))).put("date", now()).put("user", oMe));
			}
			JSONArray aComments = entries("comments", sKey, false);
			return ok(new JSONObject().put("count", aComments.length()).put("entities", aComments));
		}
		if (action.equals("favorite") && (method.equals("POST") || method.equals("DELETE"))) {
			JSONObject oFavorites = mState.getJSONObject("favorites");
			if (!oFavorites.has(sService)) oFavorites.put(sService, new JSONArray());
			JSONArray aIds = oFavorites.getJSONArray(sService);
			int iFound = -1;
			for (int i = 0; i < aIds.length(); i++) if (aIds.getString(i).equals(sObject)) iFound = i;
			if (method.equals("POST") && iFound < 0) aIds.put(sObject);
			if (method.equals("DELETE") && iFound >= 0) aIds.remove(iFound);
			return markedItems("favorites");
		}
		if (action.equals("watch") && method.equals("POST")) {
			JSONObject oWatches = mState.getJSONObject("watches");
			oWatches.put(sObject, oWatches.optInt(sObject) + 1);
			return ok(new JSONObject().put("ObjectID", sObject).put("watches", oWatches.getInt(sObject)));
		}
		return error(404, "No such call: " + method + " /items/" + id + "/" + action);
	}

	/* ******************
	 * *** G R A P H ***
	 * ******************/

	private static Reply graphError(int status, String type, String message) throws JSONException {
		return new Reply(status, new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString());
	}

	/** The token's record when it was issued here and has not expired, else null. */
	private JSONObject graphToken(String token) throws JSONException {
		JSONObject oToken = token == null ? null : mState.getJSONObject("tokens").optJSONObject(token);
		if (oToken == null || oToken.getLong("expires") < System.currentTimeMillis()) return null;
		return oToken;
	}

	private Reply graph(String method, String path, Map<String, String> params) throws JSONException {
		// Sign-in: the user accepts every permission asked.
		if (method.equals("POST") && path.equals("oauth/access_token")) {
			String sToken = "EAA" + randomHex(20);
			mState.getJSONObject("tokens").put(sToken, new JSONObject().put("user_id", user().getString("id"))
					.put("scope", String.valueOf(params.get("scope"))).put("expires", System.currentTimeMillis() + TOKEN_LIFETIME * 1000));
			return new Reply(200, new JSONObject().put("access_token", sToken).put("expires_in", TOKEN_LIFETIME).toString());
		}
		if (graphToken(params.get("access_token")) == null) {
			return graphError(400, "OAuthException", "Invalid OAuth access token.");
		}
		if (method.equals("GET") && path.equals("me")) {
			return new Reply(200, new JSONObject().put("id", user().getString("id")).put("name", user().getString("name")).toString());
		}
		if (method.equals("GET") && path.equals("me/photos")) {
			JSONArray aPhotos = user().getJSONArray("photos");
			int iOffset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
			int iLimit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
			JSONArray aData = new JSONArray();
			for (int i = iOffset; i < aPhotos.length() && i < iOffset + iLimit; i++) {
				JSONObject oPhoto = new JSONObject(aPhotos.getJSONObject(i).toString());
				oPhoto.put("comments", new JSONObject().put("data", graphComments(oPhoto.getString("id"))));
				aData.put(oPhoto);
			}
			return new Reply(200, new JSONObject().put("data", aData).toString());
		}
		// Old REST API: only "SELECT object_id FROM like WHERE user_id=me() and object_id IN (...)".
		if (method.equals("GET") && path.equals("method/fql.query")) {
			Matcher m = Pattern.compile("IN\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(String.valueOf(params.get("query")));
			JSONArray aLiked = new JSONArray();
			if (m.find()) {
				for (String sId : m.group(1).split(",")) {
					sId = sId.trim().replace("'", "").replace("\"", "");
					if (indexOfUser(wrapUsers(entries("likes", sId, false)), user().getString("id")) >= 0) {
						aLiked.put(new JSONObject().put("object_id", sId));
					}
				}
			}
			return new Reply(200, aLiked.toString());
		}
		return graphError(404, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request.");
	}

	/** The comments of a photo in Graph's shape. */
	private JSONArray graphComments(String id) throws JSONException {
		SimpleDateFormat oFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		oFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray aComments = entries("comments", id, false);
		JSONArray aOut = new JSONArray();
		for (int i = 0; i < aComments.length(); i++) {
			JSONObject oComment = aComments.getJSONObject(i);
			JSONObject oUser = oComment.getJSONObject("user");
			aOut.put(new JSONObject().put("id", id + "_" + oComment.getString("id"))
					.put("from", new JSONObject().put("id", oUser.getString("user_id")).put("name", oUser.getString("real_name")))
					.put("message", oComment.getString("content"))
					.put("created_time", oFormat.format(new Date(oComment.getLong("date") * 1000))));
		}
		return aOut;
	}
}
