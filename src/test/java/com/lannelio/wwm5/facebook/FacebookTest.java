/*
 * Checks that the Facebook screen stores which post types reach the watch. It also checks that the
 * feed is fetched and sent only after the screen's login button opens a session. Posts are queued
 * on mServer.graph(), and testMenu(5) returns the JSON messages sent for the feed. mApp is taken
 * at construction, before setUp installs the server.
 */
package com.lannelio.wwm5.facebook;

import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.testMenu;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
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

	/** One test: the stand-in SDK's active session, once opened, stays for the process. */
	@Test
	public void feedGoesToTheWatchOnceTheScreensLoginButtonOpenedTheSession() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 12; i++) {
			// Twelve posts a minute apart, the last one 3600 − 660 = 2940 s old. Post 11 has an
			// empty message and type 80; the others have type 46.
			mServer.graph().post(i == 11 ? "" : "post " + i, "described " + i, now - 3600 + i * 60, i == 11 ? 80 : 46);
		}
		// The newest post, type 56, whose type is switched off on the screen below.
		mServer.graph().post("on the wall", "", now - 60, 56);
		List<JSONObject> sent = testMenu(5);
		assertEquals(1, sent.size());
		assertEquals("placeholder", 0, sent.get(0).getInt("Index"));
		// Before login nothing is fetched: there is one message with Index 0 and no FQL requests.
		assertEquals(0, mServer.graph().fqlRequests());

		FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertEquals(mApp.getResources().getIntArray(R.array.facebook_type_items).length, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(mApp.getString(R.string.facebook_status_update),
				((TextView) row.findViewById(R.id.textViewName)).getText().toString());
		row = list.getAdapter().getView(1, null, list);
		((ToggleButton) row.findViewById(R.id.toggleButtonStatus)).setChecked(false);
		list.getAdapter().getView(0, row, list); // the row's view recycled for a type that is on
		FacebookConf stored = new FacebookConf(mApp);
		stored.load(mApp);
		assertFalse(stored.getStatus(56));
		// Type 46 stays on, so rebinding the unchecked view to row 0 did not store the old toggle
		// state for row 0's type.
		assertTrue(stored.getStatus(46));

		assertNull(Session.getActiveSession());
		screen.findViewById(R.id.buttonFacebookOath).performClick();
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(Session.getActiveSession().getPermissions().contains("read_stream"));
		screen.onActivityResult(64206, Activity.RESULT_OK, null);
		FacebookConf conf = mApp.getFacebookConf();
		// Starts the fetch. The wait polls until the conf holds ten posts, and the next call sends
		// them.
		testMenu(5);
		waitFor("the feed", () -> conf.mFacebooks.size() == 10);
		sent = testMenu(5);
		// Twelve posts of enabled types (0 to 11) are cut to the newest ten, 2 through 11, sent
		// oldest first. Post 11's empty message falls back to its description, and its type 80 is
		// labelled link_posted.
		assertEquals(10, sent.size());
		assertEquals("the wall post's type is off", "post 2", sent.get(0).getString("M"));
		assertEquals("described 11", sent.get(9).getString("M"));
		assertEquals(mApp.getString(R.string.facebook_link_posted), sent.get(9).getString("N"));
		assertEquals(mApp.getString(R.string.facebook_status_update), sent.get(0).getString("N"));
		assertEquals(7, sent.get(0).getInt("Type"));
		assertEquals(1, sent.get(0).getInt("EventType"));
	}
}
