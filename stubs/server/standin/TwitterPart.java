/*
 * Twitter's part of the stand-in server, for twitter4j over plain HTTP: the OAuth 1.0a request
 * token, the authorisation that the run grants (the browser's step), the access token, and the
 * 1.1 timelines and direct messages that the run posted. Requests need a granted access token.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterPart {
	static final List<String> HOSTS = List.of("api.twitter.com");
	private static final String[] TIMELINES = { "mentions_timeline", "home_timeline", "retweets_of_me",
			"direct_messages" };
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	private final Map<String, String> mGranted = new HashMap<String, String>();
	private final List<String> mAccessTokens = new ArrayList<String>();
	private final Map<String, JSONArray> mPosts = new HashMap<String, JSONArray>();
	private long mNextId = 1;

	/** The user's "allow" on the authorisation page: the verifier the callback carries. */
	public synchronized String grant(String requestToken) {
		String verifier = UUID.randomUUID().toString();
		mGranted.put(requestToken, verifier);
		return verifier;
	}

	/**
	 * A post on one of the timelines (mentions_timeline, home_timeline, retweets_of_me) or a direct
	 * message (direct_messages), from the named user.
	 */
	public synchronized void post(String timeline, String from, String text, Date at) throws JSONException {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject user = new JSONObject().put("id", from.hashCode() & 0xffff).put("name", from).put("screen_name", from);
		JSONObject post = new JSONObject().put("id", mNextId++).put("text", text).put("created_at", fmt.format(at));
		if ("direct_messages".equals(timeline)) {
			JSONObject me = new JSONObject().put("id", 1).put("name", "me").put("screen_name", "me");
			post.put("sender", user).put("recipient", me).put("sender_id", user.getInt("id")).put("recipient_id", 1)
					.put("sender_screen_name", from).put("recipient_screen_name", "me");
		} else {
			post.put("user", user);
		}
		mPosts.computeIfAbsent(timeline, k -> new JSONArray()).put(post);
	}

	synchronized String answer(StandInServer.Request req) {
		Map<String, String> oauth = oauthParams(req.authorization);
		if (req.path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			mVerifiers.put(token, null);
			return "oauth_token=" + token + "&oauth_token_secret=" + token.hashCode() + "&oauth_callback_confirmed=true";
		}
		if (req.path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : req.params.get("oauth_verifier");
			if (token == null || verifier == null || !verifier.equals(mGranted.remove(token))) {
				return null;
			}
			String access = UUID.randomUUID().toString();
			mAccessTokens.add(access);
			return "oauth_token=" + access + "&oauth_token_secret=" + access.hashCode() + "&user_id=1&screen_name=me";
		}
		if (!mAccessTokens.contains(oauth.get("oauth_token"))) {
			return null;
		}
		for (String timeline : TIMELINES) {
			if (req.path.equals("/1.1/statuses/" + timeline + ".json") || req.path.equals("/1.1/" + timeline + ".json")) {
				JSONArray posts = mPosts.get(timeline);
				return posts == null ? "[]" : posts.toString();
			}
		}
		return null;
	}

	/** The oauth_* fields of an "Authorization: OAuth k="v", ..." header. */
	private static Map<String, String> oauthParams(String header) {
		Map<String, String> ret = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					ret.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return ret;
	}
}
