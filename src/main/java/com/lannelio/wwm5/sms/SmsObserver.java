package com.lannelio.wwm5.sms;

import android.net.Uri;
import android.os.Handler;

import com.lannelio.wwm5.gmail.GmailCalendarObserver;

/** A GmailCalendarObserver with a name that tells which uri it watches. */
public class SmsObserver extends GmailCalendarObserver {
	final String mName;

	public SmsObserver(Handler handler, int code, Uri uri, String name) {
		super(handler, code, uri);
		mName = name;
	}
}
