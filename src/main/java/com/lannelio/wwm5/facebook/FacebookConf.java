/*
 * Keeps per-type on/off flags for Facebook event types, persisted as indexed key/value pairs in
 * the "FacebookConf" preferences, plus a buffer of the ten newest feed items as JSON strings keyed
 * by time. Items arrive through mHdl: a Message from getMessage goes to
 * FacebookFunc.getFacebookUpdate, which sets obj to the response JSON and sends it. The handler
 * then parses the items with parseFbJson, which drops switched-off types through getStatus, and
 * stores each one. getFbMsg returns the buffer and marks items that are newer than those returned
 * by the previous call.
 */
package com.lannelio.wwm5.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConf implements NotificationApplication.ConfIntf {
	public static final int MSG_FACEBOOK_UPDATE = 0x1;

	Context mContext;
	private FacebookFunc mFacebook;
	private static final String SPNAME = "FacebookConf";
	private static final String KEY = "FacebookConfKEY";
	private static final String VALUE = "FacebookConfVALUE";
	private static final String SIZE = "FacebookConfSIZE";
	/**
	 * Keyed by millisecond time, so iteration runs oldest first; two items with the same time keep
	 * only the later one.
	 */
	Map<Long, String> mFacebooks = new TreeMap<Long, String>();

	/**
	 * Values are 1 for on and 0 for off; a type with no entry counts as on.
	 */
	Map<Integer, Integer> mItemStatus = new HashMap<Integer, Integer>();

	public FacebookConf(Context c) {
		mContext = c;
		mFacebook = new FacebookFunc();
	}

	public boolean getStatus(int type) { 
		Integer status = mItemStatus.get(type);
		// Only an explicit 0 turns a type off; a missing entry or any other value, such as -1,
		// counts as on.
		if (status == null || status != 0) {
			return true; 
		}
		return false;
	}

	public void updateStatus(int type, boolean status) {
		mItemStatus.put(type, status ? 1 : 0);
	}

	private void addNewMessages(String fb) {
		try {
			JSONObject json = new JSONObject(fb);
			// T arrives as a millisecond number. The key keeps that number, while the stored JSON
			// gets a formatted time string instead.
			long time = json.getLong("T");
			json.remove("T");
			String timeStr = Utils.getTimeString(new Date(time));
			json.put("T", timeStr);
			mFacebooks.put(time, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// TreeMap keys ascend, so walking from the start removes the smallest times until the
		// newest ten remain. For example, with 12 entries the two oldest keys go.
		List<Long> remove = new ArrayList<Long>(mFacebooks.keySet());
		for (int i = 0; i < remove.size() && mFacebooks.size() > 10; i++) {
			Long rem = remove.get(i);
			mFacebooks.remove(rem);
		}
	}

	/**
	 * Largest key returned by the previous getFbMsg call; it is 0 before the first call, so every
	 * item then counts as new.
	 */
	long mLastTime = 0;

	public List<String> getFbMsg() {
		List<String> ret = new ArrayList<String>();
		int idx = 1;
		long max = 0;
		for (Long key : mFacebooks.keySet()) {
			String item = mFacebooks.get(key);
			// 1 marks items newer than the last call and 4 marks items already returned; with
			// mLastTime 1000, keys 900 and 1500 get 4 and 1.
			int eventType = 4;
			if (key > mLastTime) {
				eventType = 1;
			}
			if (key > max) {
				max = key;
			}
			try {
				JSONObject jo = new JSONObject(item);
				jo.put("EventType", eventType);
				// Indexes start at 1 and follow ascending time.
				jo.put("Index", idx++);
				item = jo.toString();
				ret.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// An empty buffer still yields one placeholder item, with Index 0 and T replaced by the
		// current time.
		if (ret.size() == 0) { 
			String empty = "{\"M\":\"\",\"T\":1389083824,\"N\":\"新评论\",\"Index\":0,\"EventType\":4,\"Type\":7}";
			try {
				JSONObject jo = new JSONObject(empty);
				jo.put("EventType", 4);
				jo.put("Index", 0);
				jo.remove("T");
				jo.put("T", Utils.getTimeString(new Date()));
				empty = jo.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret.add(empty);
		}
		// With an empty buffer max stays 0, so mLastTime goes back to 0.
		mLastTime = max;
		return ret;
	}

	@Override
	public boolean save(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);
		SharedPreferences.Editor edit = sp.edit();

		// Layout is a count under SIZE, then KEY+i and VALUE+i for i from 0. Slots beyond a
		// smaller later count remain stored, but load reads only up to SIZE.
		edit.putInt(SIZE, mItemStatus.size());
		int i = 0;
		for (Integer k : mItemStatus.keySet()) {
			edit.putInt(KEY + i, k);
			edit.putInt(VALUE + i, mItemStatus.get(k));
			++i;
		}
		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);
		int sz = sp.getInt(SIZE, 0);

		for (int i = 0; i < sz; i++) {
			int k = sp.getInt(KEY + i, -1);
			int v = sp.getInt(VALUE + i, -1);
			// Keys of zero or below are skipped, including the -1 default for a missing slot.
			// Entries are merged into the map, which is not cleared first.
			if (k > 0) {
				mItemStatus.put(k, v);
			}

		}
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_facebook);
	}

	@Override
	public boolean isStatusOn() {
		// Facebook always reports off with an empty summary in the configuration list.
		return false;
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, FacebookActivity.class);
		c.startActivity(intent);

	}

	public FacebookFunc getFacebook() {
		return mFacebook;
	}

	public Message getMessage() {
		// Each call makes a new Message aimed at mHdl, so sendToTarget in getFacebookUpdate
		// delivers the feed to the handler below.
		Message ret = new Message();
		ret.what = MSG_FACEBOOK_UPDATE;
		ret.setTarget(mHdl);
		return ret;
	}

	public String getTypeStr(int type) {
		String ret;
		switch (type) {
		case 46:
			ret = mContext.getString(R.string.facebook_status_update);
			break;
		case 56:
			ret = mContext.getString(R.string.facebook_post_wall);
			break;
		case 66:
			ret = mContext.getString(R.string.facebook_note_created);
			break;
		case 80:
			ret = mContext.getString(R.string.facebook_link_posted);
			break;
		case 128:
			ret = mContext.getString(R.string.facebook_video_posted);
			break;
		case 247:
			ret = mContext.getString(R.string.facebook_photo_posted);
			break;
		case 257:
			ret = mContext.getString(R.string.facebook_comment_created);
			break;
		case 272:
			ret = mContext.getString(R.string.facebook_app_story);
			break;
		case 237:
			// Types 272 and 237 share the same label.
			ret = mContext.getString(R.string.facebook_app_story);
			break;
		case 285:
			ret = mContext.getString(R.string.facebook_checkin_place);
			break;
		case 308:
			ret = mContext.getString(R.string.facebook_post_group);
			break;
		case 11:
			ret = mContext.getString(R.string.facebook_group_created);
			break;
		case 12:
			ret = mContext.getString(R.string.facebook_event_created);
			break;
		default:
			ret = mContext.getString(R.string.facebook_unknown_type);
			break;
		}
		return ret;
	}

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that builds this
	 * object, and that thread must have one.
	 */
	Handler mHdl = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// obj must be the response JSONObject that holds the "data" array parseFbJson reads.
			JSONObject jobj = (JSONObject) msg.obj;
			List<String> ret = FacebookFunc.parseFbJson(jobj,
					FacebookConf.this);
			for (String fb : ret) {
				addNewMessages(fb);
			}
		}
	};

	@Override
	public int getIcon() {
		return R.drawable.icon_facebook;
	}
}
