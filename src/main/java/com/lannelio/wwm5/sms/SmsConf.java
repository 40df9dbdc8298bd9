/*
 * Holds the reminder-advance setting, stored as the "reminder" int in the user_config preferences
 * with a default of 2. It exposes that setting as a summary label and as a lead time in
 * milliseconds. It also reads new inbox SMS through the content provider. A static highest-seen id
 * makes each call return only messages newer than the previous call's, turned into compact JSON
 * with the sender's contact name when one is found. load must run before getSummary or getPreTime
 * reflect the stored value, and its first call also sets the SMS id mark.
 */
package com.lannelio.wwm5.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsConf implements NotificationApplication.ConfIntf  {
	/**
	 * Index into the reminder_type array; getSummary reads that array at this index, so the value
	 * must stay within its bounds.
	 */
	int mType;
	/**
	 * PendingIntents kept for callers. putAlarms ignores null, so this list is never replaced by
	 * null.
	 */
	private List<PendingIntent> mSenders = new ArrayList<PendingIntent>();
	Context mContext;
	private static String TAG = "SmsConf";
	/**
	 * Highest inbox _id already seen. -2 means never queried, and -1 means the inbox was empty
	 * when last checked. Being static, it is shared by all instances for the life of the process.
	 */
	private static int mMaxId = -2;
	
	public SmsConf(Context c) {
		mContext = c;
	}
	
	public List<PendingIntent> getAlarms() {
		return this.mSenders;
	}
	
	public void putAlarms(List<PendingIntent> sender) {
		if (sender != null) {
			this.mSenders = sender;
		}
	}
	
	@Override
	public boolean save(Context c) {
		SharedPreferences.Editor edit = c.getSharedPreferences("user_config",
				Context.MODE_PRIVATE).edit();
		// Same file and key that load reads. commit writes synchronously and returns whether the
		// write succeeded.
		edit.putInt("reminder", mType);
		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		mType = c.getSharedPreferences("user_config", Context.MODE_PRIVATE)
				.getInt("reminder", 2);
		
		refreshUnreadSms(c);
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.calender_activity_title);
	}

	@Override
	public String getSummary() {
		String format = mContext.getString(R.string.calender_summary);
		String[] types = mContext.getResources().getStringArray(R.array.reminder_type);
		// The summary format is filled with the label of the chosen option.
		return String.format(format, types[mType]);
	}

	@Override
	public boolean isStatusOn() {
		return false;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_reminder;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, BtSmsMainActivity.class);
		c.startActivity(intent);
	}
	
	public void setType(int type) {
		this.mType = type;
	}
	
	public int getType() {
		return this.mType;
	}
	
	/**
	 * Lead time by type: 0 gives -1, 1 gives 300000 ms (5 min), 2 gives 600000 ms (10 min), 3
	 * gives 1800000 ms (30 min). Any other value gives 0.
	 */
	public long getPreTime() {
		long ret = 0;
		
		switch(mType) {
		case 0:
			ret = -1;
			break;
		case 1:
			ret = 1000 * 60 * 5;
			break;
		case 2:
			ret = 1000 * 60 * 10;
			break;
		case 3:
			ret = 1000 * 60 * 30;
			break;
		}
		
		return ret;
	}
	
	public static List<String> refreshUnreadSms(Context c) {
		List<String> sms = new ArrayList<String>();

		try {

			Uri uri = Uri.parse("content://sms/inbox");

			String condi = null;
			// While the mark is -2 or -1, the whole inbox is queried; otherwise only rows with an
			// _id above the mark are queried, newest first.
			if (mMaxId > -1) {
				condi = "_id > " + mMaxId;
			}
			
			Cursor cur = c.getContentResolver().query(uri, null,
					condi, null, "_id desc");

			if (cur != null) {
				if (cur.getCount() == 0 || mMaxId == -2) {
					// First run or nothing new: only remember the newest id
					if (!cur.isClosed())
						cur.close();
					// The whole inbox is re-queried and the mark is set to the newest _id. This
					// can also lower the mark: with mark 50 and newest row 48, the mark becomes
					// 48. On the first call nothing is returned, so messages already in the inbox
					// are never reported.
					cur = c.getContentResolver().query(uri, null, null,
							null, "_id desc");
					if (cur != null) {
						mMaxId = -1;
						 if (cur != null && cur.moveToFirst()) {
							int index_id = cur.getColumnIndex("_id");
							int intId = cur.getInt(index_id);
							
							mMaxId = intId;
						}
						 
						 if (!cur.isClosed())
							 cur.close();
					}
				} else {
					// Each new row becomes one JSON string. The mark ends at the largest _id in
					// this batch, so the next call skips these rows.
					if (cur.moveToFirst()) {
						int index_Address = cur.getColumnIndex("address");
						int index_Body = cur.getColumnIndex("body");
						int index_Date = cur.getColumnIndex("date");
						int index_id = cur.getColumnIndex("_id");
						do {
							String strAddress = cur.getString(index_Address);
							String name = getContactByAddr(c, strAddress);
							if (name == null) {
								name = strAddress;
							}
							
							String strbody = cur.getString(index_Body);
							long longDate = cur.getLong(index_Date);
							int intId = cur.getInt(index_id);
							JSONObject jo = getJsonByMsg(name, strbody, new Date(longDate));
							
							sms.add(jo.toString());
							
							if (mMaxId < intId)
								mMaxId = intId;

						} while (cur.moveToNext());
						if (!cur.isClosed()) {
							cur.close();
							cur = null;
						}
					} else {
						Log.e(TAG, "No new message");
					}
				}
	        }
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}

		return sms;
	}
	
	private static String getContactByAddr(Context context, String address) {
		String ret = null;

		String addr = address;
		 
		// Match on the last 10 digits only
		if (address.length() > 10) {
			addr = address.substring(address.length() - 10,
					address.length());
		}
		 
		// Example: "+15551234567" is looked up as "5551234567". The first matching contact's
		// display name is returned, or null when there is no match or the cursor is null.
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, addr);
		Cursor cur = context.getContentResolver().query(personUri, 
				new String[] {
					ContactsContract.PhoneLookup.DISPLAY_NAME,
				}, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				ret = cur.getString(nameIdx);
			}
			cur.close();
		}

		return ret;
	}
	
	/**
	 * Builds the compact record sent over the link. Type is the SMS message kind, N is the sender
	 * passed through Utils.limitStrLen with 20, M is the body passed through Utils.limitSms, and T
	 * is the formatted time. A JSONException is printed and the partly filled object is returned.
	 */
	public static JSONObject getJsonByMsg(String addr, String msg, Date time) {
		JSONObject jo = new JSONObject();
		
		try {
			jo.put("Type", NotificationApplication.BT_MSG_SMS);
			jo.put("N", Utils.limitStrLen(addr,20));
			jo.put("M", Utils.limitSms(msg));
			jo.put("T", Utils.getTimeString(time));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo;
	}
}
