/*
 * A single mail account: display name, login, password, host, port and protocol type. save and
 * load store it in SharedPreferences under keys ending in the list index, so entry 3 uses keys
 * such as "HOST3". load gives null when any string is missing, or when type or port is negative,
 * and MailConf.load then skips that entry.
 */
package com.lannelio.wwm5.mail;

import android.content.SharedPreferences;

public class MailInfo {

	private static final String  MAILNAME = "MAIL_NAME";
	private static final String HOST = "HOST" ;
	private static final String PORT = "PORT";
	private static final String TYPE = "TYPE";
	private static final String PASSWORD = "PASSWORD";
	private static final String USERNAME = "USERNAME";

	private String mMailName;
	private String mUserName;
	private String mPassword;
	private String mHost;
	private int mType;
	private int mPort;
	
	/**
	 * Compared with getType in MailFunc. The -1 default in load matches neither value, and load
	 * rejects it anyway.
	 */
	public static int MAIL_TYPE_POP3 = 0;
	public static int MAIL_TYPE_IMAP = 1;
	
	public MailInfo(String mailname, String username, String pwd, String host, int port, int type) {
		mUserName = username;
		mPassword = pwd;
		mHost = host;
		mType = type;
		mPort = port;
		mMailName = mailname;
	}
	
	public String getMailName() {
		return mMailName;
	}
	
	public int getType() {
		return mType;
	}

	public int getPort() {
		return mPort;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getHost() {
		return mHost;
	}

	/**
	 * Only puts values into the editor and always returns true. Saving happens when the caller
	 * commits, as MailConf.save does.
	 */
	public boolean save(SharedPreferences.Editor edit, int idx) {
		edit.putString(MAILNAME + idx, mMailName);
		edit.putString(USERNAME + idx, mUserName);
		edit.putString(PASSWORD + idx, mPassword);
		edit.putString(HOST + idx, mHost);
		edit.putInt(PORT + idx, mPort);
		edit.putInt(TYPE + idx, mType);
		return true;
	}

	public static MailInfo load(SharedPreferences sp, int idx) {
		String username  = sp.getString(USERNAME + idx, null);
		String password  = sp.getString(PASSWORD + idx, null);
		String host = sp.getString(HOST + idx, null);
		int type = sp.getInt(TYPE + idx, -1);
		int port = sp.getInt(PORT + idx, -1);
		String mailName = sp.getString(MAILNAME + idx, null);
		if (username != null && password != null && host != null && mailName != null
				&& type >= 0 && port >= 0) {
			return new MailInfo(mailName, username, password, host, port, type);
		}
		return null;
	}
	
}
