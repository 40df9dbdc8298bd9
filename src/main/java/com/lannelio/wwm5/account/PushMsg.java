/*
 * Holds one pushed message's id, title and text, built by AccountFunc.pushMsg from the server
 * reply.
 */
package com.lannelio.wwm5.account;

public class PushMsg {
	public PushMsg(int id, String title, String msg) {
		mTitle = title;
		mMsg = msg;
		mId = id;
	}
	public int getId() {
		return mId;
	}
	public String getMessage() {
		return mMsg;
	}
	public String getTitle() {
		return mTitle;
	}
	String mTitle;
	String mMsg;
	int mId;
}
