/*
 * The Facebook Graph API's part of the stand-in server, for the stand-in Facebook SDK: /me and
 * /fql, the latter with the posts that the run gave it. Both need an access token.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GraphPart {
	static final List<String> HOSTS = List.of("graph.facebook.com");
	private final JSONArray mPosts = new JSONArray();
	private int mFqlRequests;

	/** A post of the user's friends' stream; created is in seconds. */
	public synchronized void post(String message, String description, long created, int type) throws JSONException {
		mPosts.put(new JSONObject().put("message", message).put("description", description)
				.put("created_time", created).put("type", type));
	}

	public synchronized int fqlRequests() {
		return mFqlRequests;
	}

	synchronized String answer(StandInServer.Request req) throws JSONException {
		String token = req.params.get("access_token");
		if (token == null || token.isEmpty()) {
			return null;
		}
		if (req.path.equals("/me")) {
			return new JSONObject().put("id", String.valueOf(Math.abs(token.hashCode()))).put("name", "Watch User").toString();
		}
		if (req.path.equals("/fql") && req.params.containsKey("q")) {
			mFqlRequests++;
			return new JSONObject().put("data", mPosts).toString();
		}
		return null;
	}
}
