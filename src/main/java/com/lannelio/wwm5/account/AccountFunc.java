/*
 * Wraps the account server's HTTP API as static calls that return a result code, string or object
 * instead of throwing. chooseUrl probes two base addresses and caches the chosen one in URL, and
 * the request methods build their addresses on getUrl, which uses URLA until a choice is made.
 * login and signup post device, OS and app version details gathered by the helpers here.
 * SignupTask runs signup and then login off the UI thread and stores the returned Uid in the
 * application's AccountConf. Error logs are uploaded from a file in the app's files directory.
 */
package com.lannelio.wwm5.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.common.utils.HttpRequest;
import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Functions for talking to the account server.
 */
public class AccountFunc {

	public static final String URLA = "http://server-a.example/ns/";
	public static final String URLB = "http://server-b.example/ns/";
	/**
	 * Chosen base address, null until chooseUrl sets it; once it is set, later chooseUrl calls
	 * return true without probing again.
	 */
	private static String URL = null;

	public static final String TAG = "AccountFunc";
	
	/**
	 * The pending SignupTask, or null; startLogin creates a task only while this is null, and the
	 * task clears it in onPostExecute, so repeated calls do not start a second task while one is
	 * pending.
	 */
	private static SignupTask mSignupTask = null;

	private AccountFunc() {
		
	}
	
	/**
	 * Probes URLA and then URLB with the testUrl action and accepts the first server that replies
	 * with Status 1; it returns false only when neither does. A reply that cannot be parsed as
	 * JSON sets URL to that server and counts as status 0, so the next step still runs.
	 */
	public static final boolean chooseUrl() {
		boolean ret = true;
		if (URL == null) {
			String url = URLA + "member.php?action=testUrl";
			String testStr = "";
			int status = 0;
			try {
				testStr = Utils.connServerForResult(url);
				JSONObject json = new JSONObject(testStr);
				status = json.getInt("Status");			
			} catch (JSONException e) {
				URL = URLA;
				status = 0;
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			// Only Status 1 accepts URLA; anything else moves on to URLB, including a connection
			// error that leaves status at 0.
			if (status == 1) {
				URL = URLA;
			} else {
				// fall back to the second server
				url = URLB + "member.php?action=testUrl";
				testStr = "";
				status = 0;
				try {
					testStr = Utils.connServerForResult(url);
					JSONObject json = new JSONObject(testStr);
					status = json.getInt("Status");			
				} catch (JSONException e) {
					URL = URLB;
					status = 0;
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				
				if (status == 1) {
					URL = URLB;
				} else {
					// Neither server replied with Status 1; URL keeps any value a parse failure
					// assigned, or stays null.
					ret = false;
				}
			}
		}
		return ret;
	}
	/**
	 * Falls back to URLA while chooseUrl has not picked a server, so requests never build on a
	 * null prefix.
	 */
	public static final String getUrl() {
		if (URL == null) return URLA;
		return URL;
	}
	
	/**
	 * remember to read AccountConf to get UserName and Uid
	 * @param c
	 * @return PushMsg , return null while it has error happened
	 */
	public static PushMsg pushMsg(int uid, Context c) {
		// Stays null unless the reply parses and has Title, Text and Id; JSON problems and
		// UnknownHostException also give null.
		PushMsg ret = null;
		// Get app info
		Map<String, String> appInfo = getAppVersion(c);
		int curVer = 0;
		try {
			// A missing version code leaves curVer at 0, because parseInt throws
			// NumberFormatException on null as well.
			curVer = Integer.parseInt(appInfo.get("appVer"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}


		// send info
		String url = getUrl() + "member.php?action=push"
				+ "&Uid=" + uid
				+ "&Ver=" + curVer;
		String pushStr = "";
		try {
			pushStr = Utils.connServerForResult(url);
			JSONObject json = new JSONObject(pushStr);
			String title = json.getString("Title");
			String text = json.getString("Text");
			int id = json.getInt("Id");
			ret = new PushMsg(id, title, text);			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return ret;
	}
	/**
	 * Returns the server's link only when its numeric Ver is above the installed version code, and
	 * null otherwise. For example, installed 5 with server 6 returns the link, while server 5
	 * returns null.
	 */
	public static String update(Context c) {
		String ret = null;
		Map<String, String> appInfo = getAppVersion(c);
		int curVer = 0;
		final String curName = appInfo.get("appName");
		try {
			curVer = Integer.parseInt(appInfo.get("appVer"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String url = getUrl() + "member.php?action=update"
				+ "&Ver=" + curName;
		String updateStr = "";
		try {
			updateStr = Utils.connServerForResult(url);
			JSONObject json = new JSONObject(updateStr);
			int appVer = json.getInt("Ver");
			String link = json.getString("Link");
			if (appVer > curVer)
				ret = link;	
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Returns the Uid when Status is 1 and 0 for any other Status. It returns -2 when the reply is
	 * not JSON or lacks a key, including a missing Uid after Status 1, and -1 for any other
	 * exception.
	 */
	public static int login(String userName, String password, Context c) {
		int result = 0;
		Map<String, String> appInfo = getAppVersion(c);
		String mobileInfo = collectDeviceInfo(c);
		String osInfo = collectOsInfo(c);
		String appVer = appInfo.get("appVer");
		String appName = appInfo.get("appName");
		String imei = Utils.getImei(c);
		String url = getUrl() + "member.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "login");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("OsInfo", osInfo);
		params.put("MobileInfo", mobileInfo);
		params.put("Imei", imei);
		params.put("AppVer", appVer);
		params.put("AppName", appName);

		try {
			String ret = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret);
			int status = jRet.getInt("Status");
			if (status == 1) {
				result = jRet.getInt("Uid");
			} else {
				result = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -2;
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * Passes the server's Status through unchanged, so server codes share their range with the
	 * local -1 (exception) and -2 (unusable reply).
	 */
	public static int changePassword(String userName, String password, String newPassword, Context c) {
		int result = 0;
		String url = getUrl() + "member.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "changePassword");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("NewPassword", newPassword);

		try {
			String ret = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret);
			result = jRet.getInt("Status");				
		} catch (JSONException e) {
			e.printStackTrace();
			result = -2;
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * @param userName
	 * @param password
	 * @param c
	 * @return Uid will be greater than 0 if success, -1 means that connection error, -2 means an invalid response, 0 means fail and unknown issue
	 */
	public static int signup(String userName, String password, Context c) {
		// Sends the same request as login with the register action and uses the same result codes;
		// ret is declared outside the try so that a parse failure can log the raw reply.
		int result = 0;
		Map<String, String> appInfo = getAppVersion(c);
		String mobileInfo = collectDeviceInfo(c);
		String osInfo = collectOsInfo(c);
		String appVer = appInfo.get("appVer");
		String appName = appInfo.get("appName");
		String imei = Utils.getImei(c);
		String url = getUrl() + "member.php";
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "register");
		params.put("UserName", userName);
		params.put("Password", password);
		params.put("OsInfo", osInfo);
		params.put("MobileInfo", mobileInfo);
		params.put("Imei", imei);
		params.put("AppVer", appVer);
		params.put("AppName", appName);
		
		String ret = "";
		try {
			ret = HttpRequest.httpPost(url, params);
			JSONObject jRet = new JSONObject(ret);
			int status = jRet.getInt("Status");
			if (status == 1) {
				result = jRet.getInt("Uid");
			} else {
				result = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, ret);
			result = -2;
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	
	/**
	 * Maps appName to versionName, or to the text "null" when versionName is unset, and appVer to
	 * versionCode as a decimal string. The map is empty when the package lookup fails, so get then
	 * returns null.
	 */
	public static Map<String, String> getAppVersion(Context context) {
		Map<String, String> info = new HashMap<String, String>();
		
		String appVer = "";
		String appName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				appName = pi.versionName == null ? "null" : pi.versionName;
				appVer = pi.versionCode + "";
				info.put("appName", appName);
				info.put("appVer", appVer);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * 
	 * @param context
	 * @return the content of Build.VERSION
	 */
	public static String collectOsInfo(Context context) {
		// Copies the declared fields of Build.VERSION by reflection into a JSON object keyed by
		// field name. The "" argument is ignored for static fields, and a field that throws one of
		// the caught exceptions is skipped.
		JSONObject info = new JSONObject();
		Field[] fields = Build.VERSION.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				info.put(field.getName(), field.get("").toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return info.toString();
	}
	
	/**
	 * 
	 * @param context
	 * @return the content of Build
	 */
	public static String collectDeviceInfo(Context context) {
		// Does the same reflection walk as collectOsInfo, but over Build's own declared fields.
		JSONObject info = new JSONObject();
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				info.put(field.getName(), field.get("").toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return info.toString();
	}
	
	/**
	 * Uploading message(error log) to server
	 * @param c
	 * @return true if success or there is nothing to upload
	 */
	public static boolean uploadErrLog(Context c) {
		// No exception escapes: on failure, the stack trace and its cause chain are written
		// through Utils.writeMsg with a timestamp, and false is returned.
		boolean ret = true;
		try {
			ret = uploadErrLogNoCatch(c);
		} catch (Exception e) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            Throwable cause = e.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String result = writer.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String time = sdf.format(new Date());
            
            Utils.writeMsg(c,"Error when upload\n");
            Utils.writeMsg(c,"Time:\t" + time + "\n");
            Utils.writeMsg(c, result + "\n");
            ret = false;
		}
		return ret;
	}
	/**
	 * Uploads the message file to the server and deletes it once the server
	 * replies with Status 1. A file that is too large is deleted without upload.
	 * 
	 * @param c
	 * @return true if success or there is no message file
	 */
	private static boolean uploadErrLogNoCatch(Context c) {
		boolean ret = true;
		String url = getUrl() + "upf.php";
		File path = c.getFilesDir();
		long now = new Date().getTime();
		File file1 = new File(path, "msg.txt");
		if (!file1.exists()) {
			return ret;
		}
		
		// The limit is 100000 bytes; this path returns false even though the file is gone.
		if (file1.length() > 100000L) {
			file1.delete();
			return false;
		}
		
		// The upload name joins the device id and the time in milliseconds, e.g. msg_<imei>_1000
		// when now is 1000.
		String fn = "msg_" + Utils.getImei(c) + "_" + now;
		String rspStr = HttpRequest.httpPostFileUpload(url, file1.getAbsolutePath(), fn); 
		
		try {
			// A null reply becomes an empty string, which fails parsing, so the method returns
			// false and keeps the file.
			if (rspStr == null) rspStr = "";
			JSONObject json = new JSONObject(rspStr);
			int status = json.getInt("Status");
			if (status == 1) {
				file1.delete();
			} else {
				ret = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Runs signup and then login in the background, passing the stored user name as both the name
	 * and the password.
	 */
	public static void startLogin(NotificationApplication c) {
		String userName = c.getAccountConf().getUserName(); 
		if (mSignupTask == null) {
			// start login/signup
			mSignupTask = new SignupTask(c);
			mSignupTask.execute(userName, userName);
		}
	}
	/**
	 * On a Uid above 0, onPostExecute stores the name, password and Uid in AccountConf and saves
	 * it on the UI thread.
	 */
	public static class SignupTask extends AsyncTask<String, String, Integer> {
		NotificationApplication mContext;
		String mUserName;
		String mPassword;
		public SignupTask(NotificationApplication c) {
			mContext = c;
		}
		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			int ret = AccountFunc.signup(mUserName, mPassword, mContext);
			// Only a plain refusal (0) falls back to login; -1 and -2 are returned without a
			// second request.
			if (ret == 0) {
				ret = AccountFunc.login(mUserName, mPassword, mContext);
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result > 0) {
				mContext.getAccountConf().setUserInfo(mUserName, mPassword, result);
				mContext.getAccountConf().save(mContext);
			}
			// Cleared for every result, so a later startLogin can run again.
			mSignupTask = null;
		}
		
	}
}
