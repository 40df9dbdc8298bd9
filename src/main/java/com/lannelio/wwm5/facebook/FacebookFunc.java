/*
 * Wraps the Facebook SDK calls. login opens the active session with a callback whose first state
 * change requests read_stream permission and whose second fetches the user and starts a feed
 * query. getFacebookUpdate runs an FQL query over friends' stream posts and, when given a Message,
 * sends the response JSON in it. parseFbJson turns each returned item into a compact JSON string
 * with M, T, Type and N fields, dropping items without text or whose type is switched off in
 * FacebookConf. getFaceBookSign returns a Base64 SHA digest of the package's signing certificate.
 */
package com.lannelio.wwm5.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.common.utils.Utils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lannelio.wwm5.NotificationApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFunc {
	/**
	 * Set by the login callback; getFacebookUpdate uses Session.getActiveSession rather than
	 * mSession.
	 */
	GraphUser mUser = null;
	Session mSession = null;
	public static String TAG = FacebookFunc.class.getSimpleName();

	public FacebookFunc() {
	}

	public static String getFaceBookSign(Context c) {
		String ret = null;
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(
					"com.lannelio.wwm5", PackageManager.GET_SIGNATURES);
			// Each pass overwrites ret, so with several signatures only the last digest is
			// returned; a missing package gives null.
			for (Signature signature : info.signatures) {
				// "SHA" is the standard JCA name for SHA-1.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				ret = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static List<String> parseFbJson(JSONObject jobj, FacebookConf fbc) {
		List<String> ret = new ArrayList<String>();
		try {
			JSONArray jarray = jobj.getJSONArray("data");
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject item = jarray.getJSONObject(i);
				// Items that fail or are filtered come back null and are skipped; a JSONException
				// on the array itself ends the loop and keeps the items gathered so far.
				String itemStr = getStrByItem(item, fbc);
				if (itemStr != null) {
					ret.add(itemStr);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static String getStrByItem(JSONObject jobj, FacebookConf fbc) {
		String ret = null;
		try {
			// getString throws when the key is absent, which makes the whole item null; the
			// description is tried only when message is present but empty.
			String message = jobj.getString("message");
			if (message == null || message.length() == 0) {
				message = jobj.getString("description");
			}
			// created_time is in seconds; for example, 1500 becomes 1,500,000 ms.
			long time = jobj.getLong("created_time") * 1000;
			int type = jobj.getInt("type");
			
			String typeStr = fbc.getTypeStr(type);
			if (message != null && message.length() != 0 && fbc.getStatus(type)) {
				message = Utils.limitStrLen(message, 150);
				JSONObject jret = new JSONObject();
				jret.put("M", message);
				// T stays a millisecond number here; FacebookConf.addNewMessages later swaps it
				// for a formatted string.
				jret.put("T", time);
				jret.put("Type", NotificationApplication.BT_MSG_FACEBOOK);
				jret.put("N", typeStr);
				ret = jret.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	class SessionCallBack implements Session.StatusCallback {
		Activity mActivity = null;
		/**
		 * Counts callback calls regardless of state: 0 requests permission, 1 finishes login, and
		 * from 2 on calls do nothing.
		 */
		int mStatus = 0;

		public SessionCallBack(Activity activity) {
			mActivity = activity;
			mStatus = 0;
		}

		private void requestPermission(Activity activity, Session session) {
			List<String> permissionList = new ArrayList<String>();
			permissionList.add("read_stream");
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					activity, permissionList);
			if (session.isOpened()) {
				session.requestNewReadPermissions(newPermissionsRequest);
			} else {
				Log.d("DBG", "Login failed");
			}
		}

		private void loginFinished(Activity activity, Session session) {
			if (session.isOpened()) {
				mSession = session;
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {
							// callback after Graph API response with user
							// object
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								if (user != null) {
									// With a null Message the query runs, but its callback only
									// logs errors and sends nothing.
									getFacebookUpdate(null);
								}
								Log.d("DBG", "User:\t" + user);
								mUser = user;
							}
						});
			} else {
				Log.d("DBG", "Login failed");
			}
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			switch (mStatus) {
			case 0:
				requestPermission(mActivity, session);
				mStatus = 1;
				break;
			case 1:
				loginFinished(mActivity, session);
				mStatus = 2;
				break;
			}
		}
	}

	public boolean login(Activity activity) {
		Session.StatusCallback loginCallBack = new SessionCallBack(activity);
		// Passing true allows the SDK to show its login UI.
		Session.openActiveSession(activity, true, loginCallBack);
		// Returns true at once, since the outcome arrives later through the callback.
		return true;
	}

	public void getFacebookUpdate(final Message msg) {
		String fqlQuery = "SELECT post_id, source_id, attachment, permalink, message, description, type, created_time"   
				+ " FROM stream " + "WHERE source_id  in (select uid2 from friend where uid1 = me()) ";

		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Session session = Session.getActiveSession();
		Request request = new Request(session, "/fql", params, HttpMethod.GET,
				new Request.Callback() {
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							Log.e(TAG, "Error:\t" + response.getError());
						} else if (msg != null) {
							// The inner JSON holds the "data" array that parseFbJson reads.
							msg.obj = response.getGraphObject()
									.getInnerJSONObject();
							msg.sendToTarget();
						}
					}
				});
		Request.executeBatchAsync(request);
	}

	 
}
