/*
 * Holds the state of a single account (user name, password, uid, downloaded file name and last
 * push time) and stores it in the ACCOUNT_CONFIG SharedPreferences file. load must run before
 * needPush or addPushMsg, because it sets the last-push time and creates the message list. A uid
 * of -1 means nobody is logged in, and getSummary and isStatusOn both depend on that. Through
 * ConfIntf it also supplies a name, a summary, an icon and a way to open AccountActivity.
 */
package com.lannelio.wwm5.account;

import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountConf implements NotificationApplication.ConfIntf {
	/**
	 * These strings are the stored preference names, so renaming any of them loses values already
	 * saved under it.
	 */
	private final static String ACCOUNT_CONFIG = "ACCOUNT_CONFIG";
	private final static String USER_NAME = "USER_NAME";
	private final static String PASSWORD = "PASSWORD";
	private final static String LAST_PUSH = "LAST_PUSh";
	private final static String FILENAME = "FILENAME";
	private final static String UID = "UID";
	private String mUserName;
	private String mPassword;
	private String mDownloadedFile;
	/**
	 * Kept only in memory; save does not write it.
	 */
	private String mUpdateLink = null;
	private int mUid = -1;
	private List<PushMsg> mPushMsg;
	private long mLastPush;

	Context mContext;

	public AccountConf(Context c) {
		mContext = c;
	}

	/**
	 * Each value is written through its own editor and a synchronous commit, so all five are
	 * stored when this returns; the link and push messages are not stored.
	 */
	public boolean save(Context c) {

		mContext.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit().putString(USER_NAME, mUserName).commit();
		mContext.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit().putString(PASSWORD, mPassword).commit();
		mContext.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit().putString(FILENAME, mDownloadedFile).commit();
		mContext.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit().putInt(UID, mUid).commit();
		mContext.getSharedPreferences(ACCOUNT_CONFIG, Context.MODE_PRIVATE)
				.edit().putLong(LAST_PUSH, mLastPush).commit();

		return true;
	}

	/**
	 * Missing values fall back to a null name and password, an empty file name and uid -1, so a
	 * fresh install loads as logged out.
	 */
	public boolean load(Context c) {
		mUserName = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(USER_NAME, null);
		mPassword = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(PASSWORD, null);
		mDownloadedFile = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getString(FILENAME, "");
		mUid = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getInt(UID, -1);
		mLastPush = mContext.getSharedPreferences(ACCOUNT_CONFIG,
				Context.MODE_PRIVATE).getLong(LAST_PUSH, -1);
		// With no stored time, the clock starts now, so needPush stays false for the first day
		// after the first load.
		if (mLastPush < 0) {
			mLastPush = new Date().getTime();
		}
		// Push messages live only in memory, and each load starts with an empty list.
		mPushMsg = new ArrayList<PushMsg>();

		return true;
	}

	public String getName() {
		return mContext.getString(R.string.title_activity_account);
	}

	public String getLink() {
		return mUpdateLink;
	}

	public void setLink(String dl) {
		mUpdateLink = dl;
	}

	public String getDownloadedFile() {
		return mDownloadedFile;
	}

	public void setDownloadedFile(String dl) {
		mDownloadedFile = dl;
	}

	public void setUserInfo(String userName, String password, int uid) {
		mUserName = userName;
		mPassword = password;
		mUid = uid;
	}

	public String getSummary() {
		String ret;
		if (-1 == mUid) {
			ret = mContext.getString(R.string.account_summary_no_login);
		} else {
			String format = mContext
					.getString(R.string.account_summary_login_format);
			ret = String.format(format, mUserName);
		}

		return ret;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public int getUid() {
		return mUid;
	}

	// True once more than a day has passed since the last push
	public boolean needPush() {
		long now = new Date().getTime();
		// 1000*60*60*24 is 86,400,000 ms, which fits in an int; a last push 25 hours ago gives
		// true, while one 23 hours ago gives false.
		if (now - mLastPush > 1000 * 60 * 60 * 24) {
			return true;
		}
		return false;
	}

	public void addPushMsg(PushMsg pm) {
		mPushMsg.add(pm);
		// Each new message restarts the one-day interval and is saved immediately.
		mLastPush = new Date().getTime();
		save(mContext);
	}

	public void startActivity(Context c) {
		Intent intent = new Intent(c, AccountActivity.class);
		c.startActivity(intent);
	}

	public boolean isStatusOn() {
		return -1 != mUid;
	}

	public int getIcon() {
		return R.drawable.icon;
	}

}
