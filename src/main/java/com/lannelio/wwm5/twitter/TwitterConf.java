/*
 * Holds the Twitter state the app persists: the OAuth access token and secret, the time of the
 * newest reported message, and an on/off flag per message type, all written to one private
 * SharedPreferences file by save and read back by load. It also owns the single TwitterFunc client
 * and logs it in from the stored token. Fetched messages are buffered here: setNewMessages filters
 * and trims them, and getTwitterMessages turns them into JSON strings and advances the stored last
 * time.
 */
package com.lannelio.wwm5.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.twitter.TwitterFunc.TwitterMsg;
import com.lannelio.wwm5.twitter.TwitterFunc.TwitterType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TwitterConf implements NotificationApplication.ConfIntf {
	private static final String VALUE = "TwitterConfVALUE";

	private static final String KEY = "TwitterConfKEY";

	private static final String SIZE = "TwitterConfSize";

	private static final String TWITTER_LASTTIME = "TWITTER_LASTTIME";

	private static final String TWITTER_SECRET = "TWITTER_SECRET";

	private static final String TWITTER_TOKEN = "TWITTER_TOKEN";

	private static final String TWITTER_CONFIG = "TWITTER_CONFIG";

	private Date mLastDate;

	private String mSecret;

	private String mToken;

	/**
	 * Keyed by creation time in milliseconds, so iteration runs oldest first, and two messages in
	 * the same millisecond keep only the later-added one.
	 */
	private Map<Long, TwitterMsg> mMessages = new TreeMap<Long, TwitterMsg>();

	private TwitterFunc mTwitter;

	/**
	 * 1 means on, 0 off; a type with no entry counts as on.
	 */
	Map<TwitterType, Integer> mItemStatus = new HashMap<TwitterFunc.TwitterType, Integer>();
	
	Context mContext;

	public TwitterConf(Context c) {
		mContext = c;
		mTwitter = new TwitterFunc();
	}

	@Override
	public boolean isStatusOn() {
		return false;
	}

	@Override
	public boolean save(Context c) {
		SharedPreferences.Editor editor = c.getSharedPreferences(
				TWITTER_CONFIG, Context.MODE_PRIVATE).edit();
		editor.putString(TWITTER_TOKEN, mToken);
		editor.putString(TWITTER_SECRET, mSecret);
		editor.putLong(TWITTER_LASTTIME, mLastDate.getTime());
		// Entries follow the count as numbered pairs, e.g. two types give KEY0/VALUE0 and
		// KEY1/VALUE1; load depends on this layout and on enum names staying unchanged, since
		// valueOf throws on an unknown name.
		editor.putInt(SIZE, mItemStatus.size());
		int i = 0;
		for (TwitterType k : mItemStatus.keySet()) {
			Integer status = mItemStatus.get(k);
			editor.putInt(VALUE + i, status);
			editor.putString(KEY + i, k.name());
			i++;
		}
		return editor.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(TWITTER_CONFIG,
				Context.MODE_PRIVATE);
		mToken = sp.getString(TWITTER_TOKEN, null);
		mSecret = sp.getString(TWITTER_SECRET, null);
		long lastTimeMM = sp.getLong(TWITTER_LASTTIME, 0);
		mLastDate = new Date(lastTimeMM);
		int sz = sp.getInt(SIZE, 0);
		for (int i = 0; i < sz; i++) {
			String key = sp.getString(KEY + i, null);
			// A missing value reads as -1, which getStatus treats as on.
			Integer v = sp.getInt(VALUE + i, -1);
			TwitterType k = null;
			if (key != null) {
				k = TwitterType.valueOf(key);
			} else {
				Log.d("DBG", "Null key");
			}
			if (v == null || k == null) {
				Log.d("DBG", "Null:\t" + key + ", " + v + ", " + k);
			} else {
				mItemStatus.put(k, v);
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_twitter);
	}

	public boolean getStatus(TwitterType type) {
		Integer status = mItemStatus.get(type);
		return (status == null || status.intValue() != 0);
	}

	public void updateStatus(TwitterType type, boolean status) {
		Integer v = 0;
		if (status) {
			v = 1;
		}
		mItemStatus.put(type, v);
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_twitter;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, TwitterActivity.class);
		c.startActivity(intent);
	}

	public boolean loginTwitter() {
		if (getTwitter().isTwitterAuthorised()) {
			return true;
		}
		return getTwitter().loginAuthorisedUser(mToken, mSecret);
	}

	/**
	 * Only sets the fields; the token reaches storage at the next save.
	 */
	public boolean saveTwitterToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
		return true;
	}

	public TwitterFunc getTwitter() {
		return mTwitter;
	}

	public void setNewMessages(List<TwitterMsg> tms) {
		for (TwitterMsg tm : tms) {
			// Only the types switched on in the Twitter screen are kept.
			if (!getStatus(tm.getType())) {
				continue;
			}
			mMessages.put(tm.getDate().getTime(), tm);
		}
		List<Long> remove = new ArrayList<Long>(
				mMessages.keySet());
		// Keeps the ten newest: with 15 keys, indices 4 down to 0 are removed, leaving 10; with
		// ten or fewer the loop does not run.
		for (int idx = remove.size() - 11; idx >= 0; idx--) {
			Long rem = remove.get(idx);
			mMessages.remove(rem);
		}
	}

	public List<String> getTwitterMessages() {
		List<String> ret = new ArrayList<String>();
		// Indexes run from 1 in time order; lastMM ends as the newest key, so a message later than
		// the stored time is marked new once and then the stored time moves past it.
		int index = 1;
		long lastMM = mLastDate.getTime();
		for (Long idx : mMessages.keySet()) {
			if (idx > lastMM) {
				lastMM = idx;
			}
			TwitterMsg tm = mMessages.get(idx);
			String tms = tm.toJson(mContext, mLastDate, index++).toString();
			ret.add(tms);
		}
		// With nothing buffered, one placeholder with index 0, empty text and the stored time is
		// sent, which toJson marks as not new.
		if (ret.size() == 0) {
			TwitterMsg empty = new TwitterMsg(mLastDate, "", null,
					TwitterType.DIRECT_MESSAGE);
			String tms = empty.toJson(mContext, mLastDate, 0).toString();
			ret.add(tms);
		}
		if (lastMM != mLastDate.getTime()) {
			mLastDate = new Date(lastMM);
			save(mContext);
		}
		return ret;
	}
}
