/*
 * Keeps the mail account list and a queue of incoming mail messages. Each message is stored as a
 * JSON string keyed by its parsed "T" time. addNewMail only queues times above the mLastMail
 * watermark. getNewMail returns up to MAX_MAILS entries, newest first, each with an "Index" added,
 * and then moves the watermark past the newest key. save and load store the account list and the
 * watermark in a private preferences file.
 */
package com.lannelio.wwm5.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MailConf implements NotificationApplication.ConfIntf {

	private static final String LAST_MAIL = "LAST_MAIL";
	private static final String SPNAME = "MailConf";
	private static final String SIZE = "SIZE";
	public static final int MAX_MAILS = 10;
	protected Context mContext;
	/**
	 * A TreeMap keeps the times in ascending order. A second message with the same time replaces
	 * the first one. Entries stay here until clearMail is called.
	 */
	protected Map<Long, String> mNewMail = new TreeMap<Long, String>();
	protected List<MailInfo> mMailInfos;
	/**
	 * The watermark: addNewMail drops any time that is at or below it.
	 */
	protected long mLastMail = 0;
	/**
	 * Static, and overwritten from resources by each constructor. It stands in for a blank "M"
	 * field.
	 */
	private static String DEFAULT_NO_MSG;
	
	public MailConf(Context context) {
		mContext = context;
		mMailInfos = new ArrayList<MailInfo>();
		DEFAULT_NO_MSG = context.getString(R.string.default_no_message);
	}
	
	@Override
	public boolean isStatusOn() {
		return false;
	}
	
	protected int getType() {
		return NotificationApplication.BT_MSG_MAIL;
	}
	
	public Date getLastMail() {
		return new Date(mLastMail);
	}
	
	public void addNewMail(String mail) {
		try {
			JSONObject json = new JSONObject(mail);
			String sTime = json.getString("T");
			long time = Utils.getStringTime(sTime);
			String msg = json.getString("M");
			if (msg.trim().length() == 0) {
				json.put("M", DEFAULT_NO_MSG);
			}
			// A message whose "T" or "M" is missing throws JSONException above and is never
			// queued.
			if (time > mLastMail) {
				mNewMail.put(time, json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void clearMail() {
		mNewMail = new TreeMap<Long, String>();
	}
	
	public List<String> getNewMail() {
		List<String> ret = new ArrayList<String>();
		Set<Long> times = mNewMail.keySet();
		Long[] keyArr = new Long[times.size()];
		// The array comes out in ascending time order, so the loop below walks it backwards, from
		// newest to oldest.
		keyArr = times.toArray(keyArr);
		int idx = 1;
		long maxTime = 0;
		for (int i = keyArr.length - 1; i >= 0; i--) {
			Long key = keyArr[i];
			String s = mNewMail.get(key);
			JSONObject json = null;
			try {
				json = new JSONObject(s);
				// A key can only be at or below the watermark if an earlier getNewMail call
				// already returned it without a clearMail since. Example: keys 100 and 200 with
				// mLastMail 0 give Index 1 for time 200 and Index 2 for time 100, and mLastMail
				// becomes 201. Calling again before clearMail marks both entries EventType 4.
				if (key <= mLastMail) {
					json.put("EventType", 4);
				}
				json.put("Index", idx++);
				s = json.toString();
			} catch (JSONException e) {
				json = null;
			}
			if (json == null) {
				continue;
			}
			if (maxTime < key) {
				maxTime = key;
			}
			
			if (ret.size() >= MAX_MAILS) {
				break;
			}
			ret.add(s);
		}
		if (mLastMail < maxTime) {
			mLastMail = maxTime + 1;
		}
		// With nothing to return, it still sends one placeholder entry: Index 0, EventType 4 and
		// the current time.
		if (ret.size() == 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("EventType", 4);
				json.put("Index", 0);
				json.put("S", "S");
				json.put("M", "M");
				json.put("T", Utils.getTimeString(new Date()));
				json.put("R", "R");
				json.put("N", "");
				json.put("Type", getType());
				ret.add(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	@Override
	public boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(SIZE, mMailInfos.size());
		int i = 0;
		for (MailInfo mi : mMailInfos) {
			mi.save(edit, i++);
		}
		edit.putLong(LAST_MAIL, mLastMail);
		boolean bRet = edit.commit();
		Utils.writeMsgD(context, "Save mai:\t" + bRet + ", " + mMailInfos.size());
		return bRet;
	}

	@Override
	public boolean load(Context context) {
		boolean bRet = true;
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		// -1 means no list was ever saved, and then the loop does not run. Entries are appended to
		// whatever the list already holds. An entry that fails to load is skipped, so later
		// entries move down by one index.
		int size = sp.getInt(SIZE, -1);
		Utils.writeMsgD(context, "load mai:\t" + size);
		for (int i = 0; i < size; i++) {
			MailInfo mi = MailInfo.load(sp, i);
			if (mi != null) {
				addMailConf(mi);
			} else {
				Utils.writeMsgD(context, "Fail to load mai:\t" + i);
			}
		}
		mLastMail = sp.getLong(LAST_MAIL, 0);
		return bRet;
	}
	
	public void deleteMailInfo(MailInfo mailInfo) {
		mMailInfos.remove(mailInfo);
	}
	
	public void addMailConf(MailInfo mailInfo) {
		mMailInfos.add(mailInfo);
	}
	
	public void setMailConf(int idx, MailInfo mailInfo) {
		mMailInfos.set(idx, mailInfo);
	}
	
	public List<MailInfo> getMailInf() {
		return mMailInfos;
	}
	
	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_mail);
	}

	@Override
	public String getSummary() {
		return mContext.getString(R.string.mail_summary);
	}

	@Override
	public void startActivity(Context context) {
		Intent intent = new Intent(context, MailActivity.class);
		context.startActivity(intent);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_mail;
	}

}
