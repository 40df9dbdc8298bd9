package com.lannelio.wwm5.gmail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.sms.BtSmsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the Gmail app's labels of each added account and sends the inbox unread count, summed
 * over the accounts, to the watch when one changes.
 */
public class GmailHandler extends Handler {
	private static final int GMAIL_LABELS_CHANGED = 1;
	private static final String LABELS_URI = "content://com.google.android.gm/%s/labels";
	private static final String INBOX = "^i";
	private static GmailHandler mInstance;
	private final Context mContext;
	private final ContentResolver mCr;
	private final List<String> mAccounts = new ArrayList<String>();

	private GmailHandler(Context context, ContentResolver cr) {
		mContext = context;
		mCr = cr;
	}

	public static synchronized GmailHandler getHandler(Context context, ContentResolver cr) {
		if (mInstance == null) {
			mInstance = new GmailHandler(context, cr);
		}
		return mInstance;
	}

	public void addAccount(String account) {
		if (!mAccounts.contains(account)) {
			mAccounts.add(account);
			Uri uri = Uri.parse(String.format(LABELS_URI, account));
			mCr.registerContentObserver(uri, true, new GmailCalendarObserver(this, GMAIL_LABELS_CHANGED, uri));
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == GMAIL_LABELS_CHANGED) {
			BtSmsService.sendMessage(mContext, getUnreadGmailCount());
		}
	}

	public String getUnreadGmailCount() {
		int unread = 0;
		for (String account : mAccounts) {
			Cursor cur = mCr.query(Uri.parse(String.format(LABELS_URI, account)),
					new String[] { "canonicalName", "numUnreadConversations" }, null, null, null);
			if (cur == null) {
				continue;
			}
			while (cur.moveToNext()) {
				if (INBOX.equals(cur.getString(0))) {
					unread += cur.getInt(1);
				}
			}
			cur.close();
		}
		JSONObject jo = new JSONObject();
		try {
			jo.put("Type", NotificationApplication.BT_MSG_GMAIL_UNREAD);
			jo.put("C", unread);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
