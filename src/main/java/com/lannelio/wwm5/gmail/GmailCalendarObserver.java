/*
 * Debounces content changes: each change removes any pending message with the same code from the
 * handler and posts a new one 500 ms later, so a burst of changes produces one message carrying
 * the watched URI.
 */
package com.lannelio.wwm5.gmail;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class GmailCalendarObserver extends ContentObserver  {
	private static final int SEND_MSG_DELAY_TIME = 500;
    private Handler mHdl;
    private int mCode;
    private Uri mUri;
	public GmailCalendarObserver(Handler handler,  int code, Uri uri) {
		super(handler);
		mHdl = handler;
		mCode = code;
		mUri = uri;
    }

	public void onChange(boolean selfChange) {
    	super.onChange(selfChange);
    	Message msg = new Message();
    	msg.what = mCode;
    	msg.obj = mUri;
    	mHdl.removeMessages(mCode);
		mHdl.sendMessageDelayed(msg, SEND_MSG_DELAY_TIME);
    }

}
