/*
 * Stand-in for the Facebook SDK 3.x Request: a Graph API call over plain HTTP to graph.facebook.com
 * with the graph path, the params and the session's access token, run off the main thread, its
 * callback run on the main thread. A request without an opened session fails at once.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	/**
	 * Plain HTTP here, while the SDK calls the Graph API over HTTPS.
	 */
	static final String GRAPH_URL = "http://graph.facebook.com";
	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParams;
	private final HttpMethod mMethod;
	private final Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle params, HttpMethod method, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParams = params == null ? new Bundle() : params;
		mMethod = method == null ? HttpMethod.GET : method;
		mCallback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		executeBatchAsync(new Request(session, "/me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		}));
	}

	/**
	 * The SDK sends several requests as one batch call and returns a RequestAsyncTask; this runs
	 * them one by one on a new thread and returns nothing.
	 */
	public static void executeBatchAsync(final Request... requests) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				for (final Request request : requests) {
					final Response response = request.execute();
					main.post(new Runnable() {
						public void run() {
							if (request.mCallback != null) {
								request.mCallback.onCompleted(response);
							}
						}
					});
				}
			}
		}).start();
	}

	Response execute() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, "No opened session");
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder("access_token=").append(mSession.getAccessToken());
			for (String key : mParams.keySet()) {
				query.append('&').append(key).append('=')
						.append(URLEncoder.encode(String.valueOf(mParams.get(key)), "UTF-8"));
			}
			// Params go in the query string for every method; the SDK sends POST params in the
			// body.
			conn = (HttpURLConnection) new URL(GRAPH_URL + mGraphPath + "?" + query).openConnection();
			conn.setRequestMethod(mMethod.name());
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			String body = read(ok ? conn.getInputStream() : conn.getErrorStream());
			if (!ok) {
				return new Response(null, "HTTP " + conn.getResponseCode() + ": " + body);
			}
			return new Response(new GraphObject(new JSONObject(body)), null);
		} catch (IOException e) {
			return new Response(null, e.toString());
		} catch (JSONException e) {
			return new Response(null, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
