/*
 * Stand-in HTTP server for the outside servers the app talks to over plain HTTP: the account server
 * (server-a.example, server-b.example), OpenWeatherMap (api.openweathermap.org, openweathermap.org),
 * Twitter (api.twitter.com) and the Facebook Graph API (graph.facebook.com). The app reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort, set by useAsProxy), so the host names in the app's code stay; each request is
 * answered by its host and path, from the state the run gives the server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class StandInServer {
	private final HttpServer mServer;
	private final Set<String> mDownHosts = new HashSet<String>();
	final AccountPart mAccounts = new AccountPart();
	final WeatherPart mWeather = new WeatherPart();
	final TwitterPart mTwitter = new TwitterPart();
	final GraphPart mGraph = new GraphPart();

	public StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** Sends the app's plain-HTTP requests here. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public AccountPart accounts() {
		return mAccounts;
	}

	public WeatherPart weather() {
		return mWeather;
	}

	public TwitterPart twitter() {
		return mTwitter;
	}

	public GraphPart graph() {
		return mGraph;
	}

	/** A host that is down answers 503 to everything. */
	public void setDown(String host, boolean down) {
		if (down) {
			mDownHosts.add(host);
		} else {
			mDownHosts.remove(host);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		Request req = new Request(ex.getRequestMethod(), host, uri.getPath(), parseForm(uri.getRawQuery()),
				read(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"),
				ex.getRequestHeaders().getFirst("Authorization"));
		if (req.contentType != null && req.contentType.startsWith("application/x-www-form-urlencoded")) {
			req.params.putAll(parseForm(new String(req.body, StandardCharsets.UTF_8)));
		}
		String answer = null;
		if (!mDownHosts.contains(host)) {
			answer = route(req);
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? (mDownHosts.contains(host) ? 503 : 404) : 200,
				bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String route(Request req) {
		try {
			if (AccountPart.HOSTS.contains(req.host)) {
				return mAccounts.answer(req);
			}
			if (WeatherPart.HOSTS.contains(req.host)) {
				return mWeather.answer(req);
			}
			if (TwitterPart.HOSTS.contains(req.host)) {
				return mTwitter.answer(req);
			}
			if (GraphPart.HOSTS.contains(req.host)) {
				return mGraph.answer(req);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> ret = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return ret;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			ret.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return ret;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** One request as the parts see it: the query and form fields together in params. */
	static class Request {
		final String method;
		final String host;
		final String path;
		final Map<String, String> params;
		final byte[] body;
		final String contentType;
		final String authorization;

		Request(String method, String host, String path, Map<String, String> params, byte[] body, String contentType,
				String authorization) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
			this.body = body;
			this.contentType = contentType;
			this.authorization = authorization;
		}
	}
}
