package com.lannelio.wwm5.twitter;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.testMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.twitter.TwitterFunc.TwitterType;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private StandInServer mServer;
	private final NotificationApplication mApp = app();

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer().useAsProxy();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void twitterScreenTogglesTypesAndAuthorizes() {
		// setup() takes the activity through create, start and resume, so the list and the button
		// are bound before they are read.
		ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class).setup();
		TwitterActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		((ToggleButton) row.findViewById(R.id.toggleButtonStatus)).setChecked(false);
		// Rebinding the same view for another position must not carry the unchecked state into
		// that type; the checks below read MENTION off while HOME_TIME_LINE stays on.
		list.getAdapter().getView(3, row, list); // the row's view recycled for a type that is on
		// A new TwitterConf loaded from the application reads only what was stored, so this proves
		// the toggle was saved and not just held in memory.
		TwitterConf stored = new TwitterConf(mApp);
		stored.load(mApp);
		assertFalse(stored.getStatus(TwitterType.MENTION));
		assertTrue(stored.getStatus(TwitterType.HOME_TIME_LINE));

		Button authorize = (Button) screen.findViewById(R.id.buttonAuthorize);
		assertEquals(mApp.getString(R.string.twitter_authorize), authorize.getText().toString());
		// A .invalid host never resolves, so the OAuth request fails and the auth-failed alert
		// must show.
		System.setProperty("http.proxyHost", "no-network.invalid");
		authorize.performClick();
		assertEquals(mApp.getString(R.string.twitter_auth_failed_alert), alert());
		mServer.useAsProxy();

		// a phone without the stock browser: another browser opens the page
		shadowOf(mApp).checkActivities(true);
		ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browserApp);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browserApp, web);
		authorize.performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		Uri page = browser.getData();
		// The part before "?" is the authenticate page; its query carries the request token read
		// next.
		assertEquals("http://api.twitter.com/oauth/authenticate", page.toString().split("\\?")[0]);
		String requestToken = page.getQueryParameter("oauth_token");
		// The server marks the token as authorized and returns the verifier the callback has to
		// carry.
		String verifier = mServer.twitter().grant(requestToken);

		// Pause and stop as when the browser comes to the front, then deliver the callback through
		// newIntent, then restart and resume, the order in which the activity sees the redirect.
		controller.pause().stop();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
				"wime://com.lannelio.wwm5.twitter?oauth_token=" + requestToken + "&oauth_verifier=" + verifier)));
		controller.restart().resume();
		assertTrue(mApp.getTwitterConf().getTwitter().isTwitterAuthorised());
		assertEquals(mApp.getString(R.string.twitter_authorized), authorize.getText().toString());
	}

	@Test
	public void tweetsGoToTheWatchNewestTenAndOnceAsNew() throws Exception {
		// Before any authorization the Twitter item sends nothing.
		List<JSONObject> sent = testMenu(6);
		assertEquals("not authorised: nothing", 0, sent.size());
		mApp.getTwitterConf().getTwitter().reset();
		String granted = mServer.twitter().grant(authorizeToken());
		// The callback here carries only the verifier; onAuthResult must still accept it and
		// return true.
		assertTrue(mApp.getTwitterConf().getTwitter().onAuthResult(mApp,
				Uri.parse("wime://com.lannelio.wwm5.twitter?oauth_verifier=" + granted)));

		sent = testMenu(6);
		assertEquals(1, sent.size());
		// Authorized but with no tweets, one message with Index 0 is sent.
		assertEquals("placeholder", 0, sent.get(0).getInt("Index"));

		long now = System.currentTimeMillis() - 3600000L;
		String[] timelines = { "mentions_timeline", "home_timeline", "retweets_of_me", "direct_messages" };
		// Tweet i lands in timelines[i % 4], one minute apart from an hour ago: tweet 8 is a
		// mention (8 % 4 = 0) and tweet 11 a direct message (11 % 4 = 3).
		for (int i = 0; i < 12; i++) {
			mServer.twitter().post(timelines[i % 4], "friend" + i, "tweet " + i, new Date(now + i * 60000L));
		}
		sent = testMenu(6);
		// Of the twelve tweets only the newest ten, tweet 2 to tweet 11, are sent oldest first; so
		// sent index 6 is tweet 8, a mention.
		assertEquals(10, sent.size());
		assertEquals("tweet 2", sent.get(0).getString("M"));
		assertEquals("tweet 11", sent.get(9).getString("M"));
		assertEquals(mApp.getString(R.string.twitter_type_direct), sent.get(9).getString("N"));
		assertEquals("friend11", sent.get(9).getString("Name"));
		assertEquals(mApp.getString(R.string.twitter_type_mention), sent.get(6).getString("N"));
		for (JSONObject m : sent) {
			assertEquals(8, m.getInt("Type"));
			assertEquals(1, m.getInt("EventType"));
		}
		// The same tweets sent again are no longer new: EventType is 4 instead of 1.
		sent = testMenu(6);
		assertEquals(4, sent.get(9).getInt("EventType"));

		mApp.getTwitterConf().updateStatus(TwitterType.RETWEETS_OF_ME, false);
		mApp.getTwitterConf().updateStatus(TwitterType.DIRECT_MESSAGE, false);
		// Tweets 12 to 15 go to mentions, home, retweets and direct messages; with the last two
		// types off, only tweets 12 and 13 may arrive as new.
		for (int i = 12; i < 16; i++) {
			mServer.twitter().post(timelines[i % 4], "friend" + i, "tweet " + i, new Date(now + i * 60000L));
		}
		StringBuilder news = new StringBuilder();
		for (JSONObject m : testMenu(6)) {
			if (m.getInt("EventType") == 1) {
				news.append(m.getString("M")).append(';');
			}
		}
		assertEquals("switched-off types stay off the watch", "tweet 12;tweet 13;", news.toString());
	}

	/** The request token of an authorisation started as the Authorize button does. */
	private String authorizeToken() {
		// doOauth starts the browser intent whose oauth_token is the request token that grant
		// needs.
		TwitterActivity screen = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		mApp.getTwitterConf().getTwitter().doOauth(screen);
		return shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("oauth_token");
	}
}
