/*
 * Wraps a twitter4j client: it runs the browser-based OAuth flow, restores a session from a stored
 * access token, and collects timeline entries and direct messages into TwitterMsg values that
 * render themselves as JSON records. The flow needs doOauth first, which fetches and keeps a
 * request token and opens the authentication page; onAuthResult then trades that token plus the
 * verifier from the callback URI for an access token and hands it to the app's TwitterConf. reset
 * builds a fresh client with the same consumer credentials but keeps the request token.
 */
package com.lannelio.wwm5.twitter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterFunc {
	private static String REQUST_URL;

	/**
	 * The redirect target given to Twitter; onAuthResult accepts only URIs that start with it.
	 */
	private static final String CALLBACKURL = "wime://com.lannelio.wwm5.twitter";

	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Kept between doOauth and onAuthResult, and across reset, so the exchange uses the token the
	 * user approved.
	 */
	private RequestToken mRequestToken;

	private Twitter mTwitter;

	public static final String TAG = "TwitterFunc";

	public static class TwitterMsg implements Comparable<TwitterMsg> {

		private Date mDate;

		private String mText;

		private TwitterType mType;

		private String mName;

		public TwitterMsg(Date date, String text, User user, TwitterType type) {
			mDate = date;
			mText = text;
			mType = type;
			if (user != null) {
				mName = user.getName();
			} else {
				mName = "";
			}
		}

		public Date getDate() {
			return mDate;
		}

		public String getText() {
			return mText;
		}

		public TwitterType getType() {
			return mType;
		}

		/**
		 * M holds the text passed through Utils.limitStrLen with 120, T the formatted time, N the
		 * localised type label and Index the caller's position. EventType is 1 when the message is
		 * strictly later than last and 4 otherwise, so a message at exactly last counts as old.
		 */
		public JSONObject toJson(Context c, Date last, int idx) {
			JSONObject ret = null;
			try {
				ret = new JSONObject();
				ret.put("Type", NotificationApplication.BT_MSG_TWITTER);
				ret.put("M", Utils.limitStrLen(mText, 120));
				ret.put("T", Utils.getTimeString(mDate));
				String type = getTwitterTypeString(mType, c);
				ret.put("N", type);
				ret.put("Name", mName);
				ret.put("Index", idx);
				if (last.before(mDate)) {
					ret.put("EventType", 1);
				} else {
					ret.put("EventType", 4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ret;

		}

		@Override
		public int compareTo(TwitterMsg cmp) {
			Date cmpDate = cmp.getDate();
			return mDate.compareTo(cmpDate);
		}
	}

	public static enum TwitterType {
		RETWEETS_OF_ME, DIRECT_MESSAGE, MENTION, HOME_TIME_LINE,
	}

	public TwitterFunc() {
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	public boolean loginAuthorisedUser(String token, String secret) {
		// Without both parts no token is set and the caller treats the user as not logged in.
		if (token == null || secret == null) {
			return false;
		}

		// Used to verify user. And save the user for invoking later
		AccessToken at = new AccessToken(token, secret);
		mTwitter.setOAuthAccessToken(at);
		return true;
	}

	public boolean isTwitterAuthorised() {
		return mTwitter.getAuthorization().isEnabled();
	}

	public boolean doOauth(Context context) {
		boolean ret = true;
		try {
			// The request token is fetched once and reused on later taps until onAuthResult
			// exchanges it; reset() keeps it.
			if (mRequestToken == null) {
				mRequestToken = mTwitter.getOAuthRequestToken(CALLBACKURL);
			}
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri contentUrl = Uri.parse(mRequestToken.getAuthenticationURL());
			intent.setData(contentUrl);
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no stock browser: any browser opens the page
				intent.setComponent(null);
				context.startActivity(intent);
			}
		} catch (TwitterException e) {
			ret = false;
			e.printStackTrace();
			Log.e(TAG, "EXCEPTION at do OAuth");
		}
		return ret;
	}

	public void reset() {
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	public boolean onAuthResult(Context context, Uri uri) {
		boolean ret = true;
		// The verifier comes from the oauth_verifier query parameter of the redirect; a null or
		// foreign URI returns false and leaves the request token in place.
		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			try {
				AccessToken at = mTwitter
						.getOAuthAccessToken(mRequestToken, verifier);
				// an exchanged request token is spent; the next authorisation fetches a new one
				mRequestToken = null;
				mTwitter.setOAuthAccessToken(at);
				String token = at.getToken();
				String secret = at.getTokenSecret();
				NotificationApplication app = (NotificationApplication) context
						.getApplicationContext();
				// Reaches TwitterConf through the application context, which must be a
				// NotificationApplication.
				app.getTwitterConf().saveTwitterToken(token, secret);
			} catch (TwitterException e) {
				ret = false;
				e.printStackTrace();
				Log.e(TAG, "EXCEPTION at parse OAuth result");
			}
		} else {
			Log.e(TAG, "WRONG Uri:\t" + uri);
			ret = false;
		}
		return ret;
	}

	/**
	 * Fetches mentions, home timeline, retweets of me and direct messages in that order, keeping
	 * entries created strictly after date, or all when date is null. A TwitterException from any
	 * call ends the fetch and returns what was collected so far; for example a failure on retweets
	 * still returns the mentions and timeline entries.
	 */
	public List<TwitterMsg> getTwitterMsg(Date date) {
		List<TwitterMsg> ret = new ArrayList<TwitterFunc.TwitterMsg>();
		try {
			ResponseList<Status> mens = mTwitter.getMentionsTimeline();
			for (Status ss : mens) {
				if (date == null || ss.getCreatedAt().after(date)) {
					ret.add(new TwitterMsg(ss.getCreatedAt(), ss.getText(), ss
							.getUser(), TwitterType.MENTION));
				}
			}
			ResponseList<Status> rss = mTwitter.getHomeTimeline();
			for (Status ss : rss) {
				if (date == null || ss.getCreatedAt().after(date)) {
					ret.add(new TwitterMsg(ss.getCreatedAt(), ss.getText(), ss
							.getUser(), TwitterType.HOME_TIME_LINE));
				}
			}
			for (Status ss : mTwitter.getRetweetsOfMe()) {
				if (date == null || ss.getCreatedAt().after(date)) {
					ret.add(new TwitterMsg(ss.getCreatedAt(), ss.getText(), ss
							.getUser(), TwitterType.RETWEETS_OF_ME));
				}
			}
			ResponseList<DirectMessage> dm = mTwitter.getDirectMessages();
			for (DirectMessage ss : dm) {
				if (date == null || ss.getCreatedAt().after(date)) {
					ret.add(new TwitterMsg(ss.getCreatedAt(), ss.getText(), ss
							.getSender(), TwitterType.DIRECT_MESSAGE));
				}
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			Log.e(TAG, "EXCEPTION at getTwitterMsg");
		}
		return ret;
	}

	public static String getTwitterTypeString(TwitterType tt, Context c) {
		// Starts from the other label, which stays only for a type without a case below.
		String type = c.getString(R.string.twitter_type_other);
		switch (tt) {
		case RETWEETS_OF_ME:
			type = c.getString(R.string.twitter_type_retweets);
			break;
		case DIRECT_MESSAGE:
			type = c.getString(R.string.twitter_type_direct);
			break;
		case MENTION:
			type = c.getString(R.string.twitter_type_mention);
			break;
		case HOME_TIME_LINE:
			type = c.getString(R.string.twitter_type_timeline);
			break;
		default:
			break;
		}
		return type;
	}
}
