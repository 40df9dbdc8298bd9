/*
 * The account server's part of the stand-in server: member.php (testUrl, register, login,
 * changePassword, update, push) and upf.php (error-log upload), kept in memory.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPart {
	static final List<String> HOSTS = Arrays.asList("server-a.example", "server-b.example");
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Integer> mUids = new HashMap<String, Integer>();
	private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();
	private int mNextUid = 1;
	private int mNewestVer = -1;
	private String mNewestLink;
	private JSONObject mPush;

	/** The newest version of the app, and where to get it. */
	public synchronized void release(int ver, String link) {
		mNewestVer = ver;
		mNewestLink = link;
	}

	/** The message that push answers. */
	public synchronized void push(int id, String title, String text) throws JSONException {
		mPush = new JSONObject().put("Id", id).put("Title", title).put("Text", text);
	}

	/** The bytes uploaded under a name whose start is given, or null. */
	public synchronized byte[] upload(String namePrefix) {
		for (Map.Entry<String, byte[]> e : mUploads.entrySet()) {
			if (e.getKey().startsWith(namePrefix)) {
				return e.getValue();
			}
		}
		return null;
	}

	public synchronized String password(String userName) {
		return mPasswords.get(userName);
	}

	synchronized String answer(StandInServer.Request req) {
		try {
			if (req.path.endsWith("/upf.php")) {
				return upload(req);
			}
			if (!req.path.endsWith("/member.php")) {
				return null;
			}
			Map<String, String> p = req.params;
			String action = p.get("action");
			String user = p.get("UserName");
			JSONObject ret = new JSONObject();
			if ("testUrl".equals(action)) {
				ret.put("Status", 1);
			} else if ("register".equals(action)) {
				if (user == null || mPasswords.containsKey(user)) {
					ret.put("Status", 0);
				} else {
					mPasswords.put(user, p.get("Password"));
					mUids.put(user, mNextUid++);
					ret.put("Status", 1).put("Uid", mUids.get(user));
				}
			} else if ("login".equals(action)) {
				if (passwordMatches(user, p.get("Password"))) {
					ret.put("Status", 1).put("Uid", mUids.get(user));
				} else {
					ret.put("Status", 0);
				}
			} else if ("changePassword".equals(action)) {
				if (passwordMatches(user, p.get("Password"))) {
					mPasswords.put(user, p.get("NewPassword"));
					ret.put("Status", mUids.get(user));
				} else {
					ret.put("Status", 0);
				}
			} else if ("update".equals(action)) {
				if (mNewestLink != null) {
					ret.put("Ver", mNewestVer).put("Link", mNewestLink);
				}
			} else if ("push".equals(action)) {
				if (mPush != null) {
					ret = mPush;
				}
			} else {
				return null;
			}
			return ret.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	private boolean passwordMatches(String user, String password) {
		return user != null && password != null && password.equals(mPasswords.get(user));
	}

	/** A multipart/form-data body with one file part, kept under its file name. */
	private String upload(StandInServer.Request req) {
		String type = req.contentType == null ? "" : req.contentType;
		int b = type.indexOf("boundary=");
		if (!"POST".equals(req.method) || b < 0) {
			return null;
		}
		byte[] boundary = ("\r\n--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(req.body, StandardCharsets.ISO_8859_1);
		int name = text.indexOf("filename=\"");
		int start = text.indexOf("\r\n\r\n", name);
		int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
		if (name < 0 || start < 0 || end < 0) {
			return "{\"Status\":0}";
		}
		String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
		mUploads.put(fileName, Arrays.copyOfRange(req.body, start + 4, end));
		return "{\"Status\":1}";
	}
}
