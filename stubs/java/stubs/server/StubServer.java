// Stands in for the Elrenia server (core.service.example) and for the part of Facebook's Graph API
// the app uses (under /graph), and for the image proxy that crops the stream covers (under
// /image/). State lives in memory, seeded from stubs/server/data.json.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
	private static final Pattern CROP = Pattern.compile("/image/mode/crop/w/(\\d+)/h/(\\d+)/(url/(.+)|overlay/.+?/url/64/(.+))");

	private final JSONObject mState;
	private final SecureRandom mRandom = new SecureRandom();
	private HttpServer mServer;
	// Requests are served side by side, so the image proxy can fetch covers from this server too.
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private String mUrl;

	private StubServer(JSONObject state) {
		mState = state;
	}

	/** Binds 127.0.0.1 on a free port, with the state of data.json. */
	public static StubServer start() {
		return start(0);
	}

	private static StubServer start(int port) {
		try {
			StubServer oServer = new StubServer(new JSONObject(readBody(StubServer.class.getResourceAsStream("/stubs/server/data.json"))));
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
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdown();
	}

	/** The live state; request handling synchronizes on it. */
	public JSONObject state() {
		return mState;
	}

	private void listen(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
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
			aBody = body.getBytes(StandardCharsets.UTF_8);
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

			if (sMethod.equals("GET") && sTarget.startsWith("/image/")) {
				oReply = crop(sTarget);
			} else if (sMethod.equals("GET") && sPath.startsWith("/images/")) {
				oReply = image(sPath.substring(8));
			} else {
				synchronized (mState) {
					oReply = route(sMethod, sPath, params, exchange.getRequestHeaders());
				}
				// Placeholders become this server's address.
				oReply.aBody = new String(oReply.aBody, StandardCharsets.UTF_8).replace(BASE, mUrl).getBytes(StandardCharsets.UTF_8);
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
		in.close();
		return out.toString("UTF-8");
	}

	/** Query string or x-www-form-urlencoded body; a repeated key keeps its last value. */
	private static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (s == null || s.length() == 0) return params;
		for (String sPair : s.split("&")) {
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
		return png(oImage);
	}

	private static Reply png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		Reply oReply = new Reply(200, "");
		oReply.aBody = out.toByteArray();
		oReply.sType = "image/png";
		return oReply;
	}

	/**
	 * The image proxy: the cover scaled to fill w x h, centre cropped. Read from the raw target,
	 * since the cover URL keeps its "//" and Base64 its "+". The video form names a play icon to
	 * lay over the cover; it is on static.example, which can't be had here, so it is left off.
	 */
	private Reply crop(String target) throws IOException {
		Matcher m = CROP.matcher(target);
		if (!m.matches()) return error(404, "No such image call");
		String sCover = m.group(4) != null ? m.group(4) : new String(Base64.getDecoder().decode(m.group(5)), StandardCharsets.UTF_8);
		BufferedImage oCover = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(sCover).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		if (conn.getResponseCode() == 200) oCover = ImageIO.read(conn.getInputStream());
		conn.disconnect();
		if (oCover == null) return error(502, "The cover could not be loaded: " + sCover);
		int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
		double dScale = Math.max((double) w / oCover.getWidth(), (double) h / oCover.getHeight());
		int iWidth = (int) Math.ceil(oCover.getWidth() * dScale), iHeight = (int) Math.ceil(oCover.getHeight() * dScale);
		BufferedImage oOut = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = oOut.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(oCover, (w - iWidth) / 2, (h - iHeight) / 2, iWidth, iHeight, null);
		g.dispose();
		return png(oOut);
	}

	/* ******************
	 * *** R O U T E S ***
	 * ******************/

	private Reply route(String method, String path, Map<String, String> params, Headers headers) throws JSONException {
		if (path.startsWith("/graph/")) return graph(method + " " + path.substring(7), params);
		String sCall = method + " " + path;
		if (sCall.equals("POST /session")) return session(params, headers);
		if (sCall.equals("GET /services/auth")) return serviceAuth(params);
		// Asked by the application at start, before any session.
		if (sCall.equals("GET /services/facebook/permissions")) {
			return ok(new JSONObject().put("needed", mState.getJSONArray("fb_permissions")));
		}
		if (sessionOf(headers) == null) return error(401, "Missing session");

		// The name or id in /services/{name}, /streams/{id}/..., /items/{id}/...
		String[] aSeg = path.split("/");
		String sId = aSeg.length > 2 ? aSeg[2] : null;
		if (sCall.matches("(GET|POST) /settings")) return settings(params);
		if (sCall.equals("GET /friends")) {
			return ok(new JSONObject().put("friends", new JSONObject().put("Friends", new JSONObject().put("Friend", user().getJSONArray("friends")))));
		}
		if (sCall.equals("POST /messages/invite")) return invite(params);
		if (sCall.equals("GET /services")) return ok(serviceList());
		if (sCall.matches("POST /services/[^/]+")) {
			connect(sId, params.get("service_user_id"), params.get("access_token"));
			return ok(serviceList());
		}
		if (sCall.matches("DELETE /services/[^/]+")) {
			service(sId).put("state", "invalid");
			return ok(serviceList());
		}
		if (sCall.equals("GET /streams")) return streams(true);
		if (sCall.equals("POST /streams/crawl")) return crawlAll();
		if (sCall.matches("GET /streams/[^/]+/items")) return items(findStream(sId), params);
		if (sCall.matches("POST /streams/[^/]+/crawl")) return ok(streamOut(findStream(sId).put("Status", "crawling")));
		if (sCall.matches("POST /streams/[^/]+/view")) return count("views", sId);
		if (sCall.matches("GET /users/[^/]+/markedItems")) return markedItems(params.get("types"));
		if (sCall.matches("(GET|POST|DELETE) /items/[^/]+/like")) return users(method, "likes", sId, params.get("service_name"));
		if (sCall.matches("(GET|POST) /items/[^/]+/share")) return users(method, "shares", sId, params.get("service_name"));
		if (sCall.matches("(GET|POST) /items/[^/]+/comment")) return comments(method, sId, params);
		if (sCall.matches("(POST|DELETE) /items/[^/]+/favorite")) return favorite(method, sId, params.get("service_name"));
		if (sCall.matches("POST /items/[^/]+/watch")) return count("watches", sId);
		return error(404, "No such call: " + sCall);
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

	/**
	 * The stored list of kind under key, made empty when missing: the likes, comments or shares
	 * of an item, the favorites of a service.
	 */
	private JSONArray list(String kind, String key) throws JSONException {
		JSONObject oKind = mState.getJSONObject(kind);
		if (!oKind.has(key)) oKind.put(key, new JSONArray());
		return oKind.getJSONArray(key);
	}

	/** Counts one more view of a stream or watch of an item. */
	private Reply count(String kind, String key) throws JSONException {
		JSONObject oCounts = mState.getJSONObject(kind);
		oCounts.put(key, oCounts.optInt(key) + 1);
		return ok(new JSONObject().put(key, oCounts.getInt(key)));
	}

	/** The page that offset and limit ask for, each entry a copy. */
	private static JSONArray page(JSONArray all, Map<String, String> params) throws JSONException {
		int iOffset = Integer.parseInt(params.get("offset"));
		int iEnd = Math.min(all.length(), iOffset + Integer.parseInt(params.get("limit")));
		JSONArray aPage = new JSONArray();
		for (int i = iOffset; i < iEnd; i++) aPage.put(new JSONObject(all.getJSONObject(i).toString()));
		return aPage;
	}

	/* *** S E S S I O N *** */

	/**
	 * With an access_token from /graph/oauth/access_token for the Graph user, opens a session
	 * and sets its cookie. Without one, an open session (cookie) is answered again.
	 */
	private Reply session(Map<String, String> params, Headers headers) throws JSONException {
		String sSession = sessionOf(headers);
		JSONArray aDevices = user().getJSONArray("devices");
		JSONArray aBefore = new JSONArray(aDevices.toString());
		if (params.containsKey("access_token")) {
			if (!tokenValid(params.get("access_token")) || !user().getString("id").equals(params.get("user_id"))) {
				return error(403, "Invalid access_token or user_id");
			}
			sSession = randomHex(16);
			mState.getJSONObject("sessions").put(sSession, new JSONObject().put("device_token", params.get("device_token")));
			// Services the device already holds tokens for, e.g. services[0][service_name]=gdrive.
			for (int i = 0; params.containsKey("services[" + i + "][service_name]"); i++) {
				String s = "services[" + i + "]";
				connect(params.get(s + "[service_name]"), params.get(s + "[service_user_id]"), params.get(s + "[access_token]"));
			}
			boolean bKnown = false;
			for (int i = 0; i < aBefore.length(); i++) bKnown |= aBefore.getString(i).equals(params.get("device"));
			if (!bKnown) aDevices.put(params.get("device"));
		} else if (sSession == null) {
			return error(403, "No access_token");
		}
		JSONObject oData = new JSONObject().put("session_id", sSession).put("services", serviceList())
				.put("devices", aBefore).put("new_user", aBefore.length() == 0);
		Reply oReply = ok(oData);
		oReply.mHeaders.put("Set-Cookie", SESSION_COOKIE + "=" + sSession + "; Path=/");
		return oReply;
	}

	private Reply settings(Map<String, String> params) throws JSONException {
		JSONObject oSettings = mState.getJSONObject("settings");
		for (String sKey : new String[] {"push_android", "publish_on_timeline"}) {
			if (params.containsKey(sKey)) oSettings.put(sKey, params.get(sKey));
		}
		return ok(oSettings);
	}

	private Reply invite(Map<String, String> params) throws JSONException {
		String sDestination = params.get("destination");
		mState.getJSONArray("invites").put(new JSONObject().put("channel", params.get("channel")).put("destination", sDestination));
		String sMessage = user().getString("name") + " invites you to Elrenia, all your photos in one place: " + BASE + "/invite/" + user().getString("id");
		return ok(new JSONObject().put("message", sMessage).put("destination", sDestination));
	}

	/* *** S E R V I C E S *** */

	private JSONObject service(String name) throws JSONException {
		return mState.getJSONObject("services").getJSONObject(name);
	}

	private JSONArray serviceList() throws JSONException {
		JSONArray aServices = new JSONArray();
		JSONObject oServices = mState.getJSONObject("services");
		for (Iterator<?> it = oServices.keys(); it.hasNext();) aServices.put(oServices.get((String) it.next()));
		return aServices;
	}

	/** The service turns valid with the account and token the device got for it (Google Drive). */
	private void connect(String name, String userId, String token) throws JSONException {
		service(name).put("state", "valid").put("service_user_id", userId).put("access_token", token);
	}

	/** The service's sign-in page: the user accepts at once, then goes back to redirect_uri. */
	private Reply serviceAuth(Map<String, String> params) throws JSONException {
		service(params.get("service_name")).put("state", "valid");
		Reply oReply = new Reply(302, "");
		oReply.mHeaders.put("Location", params.get("redirect_uri"));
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

	/** An item of a stream by its ObjectID. */
	private JSONObject findItem(String objectId) throws JSONException {
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONArray aItems = aStreams.getJSONObject(i).optJSONArray("items");
			for (int j = 0; aItems != null && j < aItems.length(); j++) {
				if (aItems.getJSONObject(j).getString("ObjectID").equals(objectId)) return aItems.getJSONObject(j);
			}
		}
		return null;
	}

	private JSONObject streamOut(JSONObject stream) throws JSONException {
		JSONArray aItems = streamItems(stream);
		JSONObject oFirst = aItems.length() > 0 ? aItems.getJSONObject(0) : null;
		return new JSONObject().put("attributes", stream.getJSONObject("attributes"))
				.put("CoverImageFull", oFirst != null ? oFirst.getString("ImageURL_Large") : "")
				.put("TotalCount", aItems.length())
				.put("Status", stream.getString("Status"))
				.put("CoverMediaType", oFirst != null ? oFirst.getString("MediaType") : "photo");
	}

	/** Category streams show only while their service is connected and valid. */
	private boolean visible(JSONObject stream) throws JSONException {
		JSONObject oService = mState.getJSONObject("services").optJSONObject(stream.getJSONObject("attributes").getString("serviceInternalName"));
		return !type(stream).equals("Category") || (oService != null && oService.getString("state").equals("valid"));
	}

	/** The streams the user sees; with finish, those crawling are done once listed. */
	private Reply streams(boolean finish) throws JSONException {
		JSONArray aOut = new JSONArray();
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONObject oStream = aStreams.getJSONObject(i);
			if (visible(oStream)) aOut.put(streamOut(oStream));
			if (finish) oStream.put("Status", "done");
		}
		return ok(new JSONObject().put("StreamSet", new JSONObject().put("Stream", aOut)));
	}

	private Reply crawlAll() throws JSONException {
		JSONArray aStreams = mState.getJSONArray("streams");
		for (int i = 0; i < aStreams.length(); i++) {
			JSONObject oStream = aStreams.getJSONObject(i);
			if (type(oStream).equals("Category") && visible(oStream)) oStream.put("Status", "crawling");
		}
		return streams(false);
	}

	/** A page of the stream's items, with their comment counts; the stream is done crawling. */
	private Reply items(JSONObject stream, Map<String, String> params) throws JSONException {
		JSONArray aSlides = page(streamItems(stream), params);
		for (int i = 0; i < aSlides.length(); i++) {
			JSONObject oItem = aSlides.getJSONObject(i);
			oItem.put("CommentCount", list("comments", oItem.getString("ServicePictureID")).length());
		}
		stream.put("Status", "done");
		return ok(new JSONObject().put("Stream", new JSONObject().put("Slide", aSlides)));
	}

	private Reply markedItems(String types) throws JSONException {
		JSONObject oData = new JSONObject();
		for (String sType : types.split(",")) {
			JSONObject oMarked = mState.getJSONObject(sType);
			JSONArray aGroups = new JSONArray();
			for (Iterator<?> it = oMarked.keys(); it.hasNext();) {
				String sService = (String) it.next();
				aGroups.put(new JSONObject().put("service_name", sService).put("items", oMarked.getJSONArray(sService)));
			}
			oData.put(sType, new JSONObject().put("items", aGroups));
		}
		return ok(oData);
	}

	/* *** I T E M S *** */

	// Likes, comments and shares are kept under the item's ServicePictureID, favorites and
	// watches under its ObjectID: the app sends each by that id.

	/** Who the session user is on a service: {user_id, real_name, alias, profile_pic}. */
	private JSONObject identity(String service) throws JSONException {
		JSONObject oUser = new JSONObject().put("user_id", user().getString("id")).put("real_name", user().getString("name"))
				.put("alias", user().getString("name")).put("profile_pic", BASE + "/images/friend_" + user().getString("id") + ".png");
		if (service.equals("twitter")) {
			JSONObject oToken = new JSONObject(service("twitter").getString("access_token"));
			oUser.put("user_id", oToken.getString("user_id")).put("alias", oToken.getString("screen_name"))
					.put("profile_pic", BASE + "/images/tw_" + oToken.getString("screen_name") + ".png");
		} else if (service.equals("instagram")) {
			JSONObject oToken = new JSONObject(service("instagram").getString("access_token")).getJSONObject("user");
			oUser.put("user_id", oToken.getString("id")).put("alias", oToken.getString("username"))
					.put("profile_pic", oToken.getString("profile_picture"));
		}
		return oUser;
	}

	/** Likes and shares are stored as {user_id, profile_pic}. */
	private static int indexOfUser(JSONArray users, String userId) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("user_id").equals(userId)) return i;
		}
		return -1;
	}

	/** The likes or shares of an item; POST adds the session user, DELETE takes them out. */
	private Reply users(String method, String kind, String id, String service) throws JSONException {
		JSONObject oMe = identity(service);
		String sMe = oMe.getString("user_id");
		JSONArray aUsers = list(kind, id);
		int iMine = indexOfUser(aUsers, sMe);
		if (method.equals("POST") && iMine < 0) aUsers.put(new JSONObject().put("user_id", sMe).put("profile_pic", oMe.getString("profile_pic")));
		if (method.equals("DELETE") && iMine >= 0) aUsers.remove(iMine);
		JSONArray aEntities = new JSONArray();
		for (int i = 0; i < aUsers.length(); i++) aEntities.put(new JSONObject().put("user", aUsers.getJSONObject(i)));
		JSONObject oData = new JSONObject().put("count", aUsers.length()).put("entities", aEntities);
		if (kind.equals("likes")) oData.put("userLikes", indexOfUser(aUsers, sMe) >= 0);
		return ok(oData);
	}

	private Reply comments(String method, String id, Map<String, String> params) throws JSONException {
		JSONArray aComments = list("comments", id);
		if (method.equals("POST")) {
			aComments.put(new JSONObject().put("id", "c-" + nextSeq()).put("content", params.get("text")).put("date", now())
					.put("user", identity(params.get("service_name"))));
		}
		return ok(new JSONObject().put("count", aComments.length()).put("entities", aComments));
	}

	/** POST adds the item to the favorites of its service, DELETE takes it out. */
	private Reply favorite(String method, String objectId, String service) throws JSONException {
		JSONArray aIds = list("favorites", service);
		int iFound = -1;
		for (int i = 0; i < aIds.length(); i++) if (aIds.getString(i).equals(objectId)) iFound = i;
		if (method.equals("POST") && iFound < 0) aIds.put(objectId);
		if (method.equals("DELETE") && iFound >= 0) aIds.remove(iFound);
		return markedItems("favorites");
	}

	/* ******************
	 * *** G R A P H ***
	 * ******************/

	private static Reply graphError(int status, String type, String message) throws JSONException {
		// The error object has only type and message; Graph errors also carry a numeric code, such
		// as 190 for an invalid OAuth token.
		return new Reply(status, new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString());
	}

	/** The token was issued here and has not expired. */
	private boolean tokenValid(String token) throws JSONException {
		return mState.getJSONObject("tokens").optLong(token) > System.currentTimeMillis();
	}

	/** call is the method and the path under /graph/, e.g. "GET me". */
	private Reply graph(String call, Map<String, String> params) throws JSONException {
		// Sign-in: the user accepts every permission asked.
		if (call.equals("POST oauth/access_token")) {
			// A token is issued without any client id, secret or authorization code being checked;
			// Graph's access_token endpoint requires them.
			String sToken = "EAA" + randomHex(20);
			mState.getJSONObject("tokens").put(sToken, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
			return new Reply(200, new JSONObject().put("access_token", sToken).put("expires_in", TOKEN_LIFETIME).toString());
		}
		// A missing token gets the same invalid-token answer here; Graph answers a missing token
		// with its own message.
		if (!tokenValid(params.get("access_token"))) {
			return graphError(400, "OAuthException", "Invalid OAuth access token.");
		}
		if (call.equals("GET me")) {
			// Only id and name come back, whatever the "fields" parameter asks for; Graph returns
			// the fields that are requested.
			return new Reply(200, new JSONObject().put("id", user().getString("id")).put("name", user().getString("name")).toString());
		}
		// The app only counts a photo's comments, so they go out as stored.
		if (call.equals("GET me/photos")) {
			// Without an offset or limit parameter, page throws and the request is answered with
			// 500; Graph falls back to its default page size.
			JSONArray aPhotos = page(user().getJSONArray("photos"), params);
			for (int i = 0; i < aPhotos.length(); i++) {
				JSONObject oPhoto = aPhotos.getJSONObject(i);
				oPhoto.put("comments", new JSONObject().put("data", list("comments", oPhoto.getString("id"))));
			}
			// No "paging" member is added; Graph list answers carry paging cursors or
			// next/previous links.
			return new Reply(200, new JSONObject().put("data", aPhotos).toString());
		}
		// Old REST API: only "SELECT object_id FROM like WHERE user_id=me() and object_id IN (a,b)".
		if (call.equals("GET method/fql.query")) {
			Matcher m = Pattern.compile("IN \\(([^)]*)\\)").matcher(params.get("query"));
			JSONArray aLiked = new JSONArray();
			if (m.find()) {
				for (String sId : m.group(1).split(",")) {
					if (indexOfUser(list("likes", sId), user().getString("id")) >= 0) aLiked.put(new JSONObject().put("object_id", sId));
				}
			}
			return new Reply(200, aLiked.toString());
		}
		return graphError(404, "GraphMethodException", "Unsupported request: " + call);
	}
}
