/*
 * Checks the calendar and Gmail features against TableProvider subclasses registered under the
 * phone providers' authorities. Calendar rows are inserted through the content resolver, and after
 * each change the test waits for type 6 event messages and inspects the alarms they set. Gmail
 * label rows, plus accounts added to the shadow AccountManager, drive both the Gmail settings
 * screen and the type 11 unread-count messages. Calling sentMessages() before a wait discards
 * older output, so the wait sees only new sends.
 */
package com.lannelio.wwm5.gmail;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.idle;
import static com.lannelio.wwm5.AppHost.sentMessages;
import static com.lannelio.wwm5.AppHost.waitForSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.common.utils.Utils;
import com.lannelio.wwm5.MainActivity;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarGmailTest {
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private static final long HOUR = 3600000L;
	private final NotificationApplication mApp = app();

	@Test
	public void calendarChangesSendUpcomingEventsAndSetTheirAlarms() throws Exception {
		Robolectric.setupContentProvider(TableProvider.Calendar.class, "com.android.calendar");
		long now = System.currentTimeMillis();
		// A daily rule with COUNT=3 from 23 h ago gives occurrences at now − 23 h, now + 1 h and
		// now + 25 h.
		event("Daily standup", now - 23 * HOUR, now - 22 * HOUR, "FREQ=DAILY;COUNT=3", 0);
		event("Lunch", now + 2 * HOUR, now + 3 * HOUR, null, 0);
		event("Call", now + 2 * HOUR, now + 3 * HOUR, null, 0);
		event("Old", now - 5 * HOUR, now - 4 * HOUR, null, 0);
		event("Removed", now + 4 * HOUR, now + 5 * HOUR, null, 1);
		event("Odd rule", now + 5 * HOUR, now + 6 * HOUR, "FREQ=SOMETIMES", 0);
		List<JSONObject> sent = calendarMessages();

		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < sent.size(); i++) {
			titles.add(sent.get(i).getString("Title"));
			// Index counts from 1 in send order.
			assertEquals(i + 1, sent.get(i).getInt("Index"));
		}
		// Sorted by start: the standup at +1 h, Lunch and Call at +2 h, Odd rule at +5 h, and the
		// standup again at +25 h. Old has ended and Removed has deleted = 1, so neither is sent,
		// and the unrecognised rule still yields its single event.
		assertEquals(List.of("Daily standup", "Lunch", "Call", "Odd rule", "Daily standup"), titles);
		assertEquals(Utils.getTimeString(new java.util.Date(now + HOUR)), sent.get(0).getString("ST"));

		// the lead time (10 minutes by default): an alarm before each, whose broadcast is forwarded
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		long lead = mApp.getCalendarConf().getPreTime();
		Intent report = null;
		List<String> reported = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Only Lunch and Call start at now + 2 h, so only their two alarms are due at that
			// time minus the lead.
			if (a.triggerAtTime == now + 2 * HOUR - lead) {
				report = shadowOf(a.operation).getSavedIntent();
				reported.add(new JSONObject(report.getStringExtra("CALJSON")).getString("Title"));
			}
		}
		assertEquals("one alarm each at the same start", 2, reported.size());
		assertTrue(reported.containsAll(List.of("Lunch", "Call")));
		assertEquals("com.lannelio.wwm5.calendar.EVENT_SYNC", report.getAction());
		// The alarm's broadcast, delivered by hand, has to forward its CALJSON extra unchanged as
		// the only sent message.
		mApp.sendBroadcast(report);
		idle();
		assertEquals(List.of(report.getStringExtra("CALJSON")), sentMessages());

		// TableProvider.delete ignores the path, so this clears every row. The resend is then a
		// single message with Index 0.
		mApp.getContentResolver().delete(EVENTS, null, null);
		sent = calendarMessages();
		assertEquals(1, sent.size());
		assertEquals(0, sent.get(0).getInt("Index"));
	}

	@Test
	public void gmailTileOpensTheScreenOrAsksForAnAccount() {
		idle(); // the accounts look-up of the app's start
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		// With no Google account set up, the tile shows an alert whose positive button opens the
		// system add-account screen.
		mApp.getGmailConf().startActivity(main);
		idle();
		assertEquals(mApp.getString(R.string.gmail_account_not_set), alert());
		AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(main).getNextStartedActivity().getAction());

		addGoogleAccount("watcher@gmail.com");
		mApp.getGmailConf().startActivity(main);
		idle();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(GmailActivity.class.getName(), open.getComponent().getClassName());
		GmailActivity screen = Robolectric.buildActivity(GmailActivity.class, open).setup().get();
		EditText user = (EditText) screen.findViewById(R.id.editTextMailUserName);
		// The user name field gets the account name's part before the @.
		assertEquals("watcher", user.getText().toString());
		assertEquals(mApp.getString(R.string.gmail_not_set_text), mApp.getGmailConf().getSummary());
		((EditText) screen.findViewById(R.id.editTextPassword)).setText("pw");
		// Authorize stores the typed password with the user name, closes the screen and switches
		// the summary to gmail_set_text.
		screen.findViewById(R.id.buttonAuthorize).performClick();
		assertTrue(screen.isFinishing());
		GmailConf stored = new GmailConf(mApp);
		stored.load(mApp);
		assertEquals("watcher", stored.getUserName());
		assertEquals("pw", stored.getPassword());
		assertEquals(mApp.getString(R.string.gmail_set_text), mApp.getGmailConf().getSummary());
	}

	@Test
	public void unreadInboxCountsOfTheAccountsGoToTheWatch() throws Exception {
		idle(); // the accounts look-up of the app's start
		Robolectric.setupContentProvider(TableProvider.Gmail.class, "com.google.android.gm");
		label("a@gmail.com", "^i", 3);
		label("a@gmail.com", "^iim", 5);
		label("b@gmail.com", "^i", 2);
		addGoogleAccount("a@gmail.com");
		addGoogleAccount("b@gmail.com");
		mApp.getGmailConf().startActivity(Robolectric.buildActivity(MainActivity.class).create().get());
		idle();
		// The expected count matches summing every "^i" row across both accounts, 3 + 2 = 5. The
		// "^iim" row's 5 is not counted.
		assertEquals("{\"Type\":11,\"C\":5}", mApp.getGmailConf().getGmailHdl().getUnreadGmailCount());

		sentMessages();
		// label inserts a second row for b rather than replacing the first, so the sum becomes 3 +
		// 2 + 4 = 9. The insert notifies the labels uri, and the test waits for the type 11
		// resend.
		label("b@gmail.com", "^i", 4);
		assertEquals("{\"Type\":11,\"C\":9}", waitForSent(11).get(0));
	}

	/**
	 * Registers a "com.google" account carrying the "service_mail" feature in the shadow
	 * AccountManager.
	 */
	private void addGoogleAccount(String name) {
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(mApp)).addAccount(account);
		shadowOf(AccountManager.get(mApp)).setFeatures(account, new String[] { "service_mail" });
	}

	/**
	 * The account name is the uri's first path segment, which TableProvider stores in its path
	 * column.
	 */
	private void label(String account, String name, int unread) {
		ContentValues row = new ContentValues();
		row.put("canonicalName", name);
		row.put("numUnreadConversations", unread);
		mApp.getContentResolver().insert(Uri.parse("content://com.google.android.gm/" + account + "/labels"), row);
	}

	/**
	 * Every event goes to the "events" path, so all rows share one path value.
	 */
	private void event(String title, long start, long end, String rrule, int deleted) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("dtstart", start);
		row.put("dtend", end);
		row.put("rrule", rrule);
		row.put("deleted", deleted);
		mApp.getContentResolver().insert(EVENTS, row);
	}

	/** The calendar messages sent after the last change, once the observer's delay has passed. */
	private List<JSONObject> calendarMessages() throws Exception {
		sentMessages();
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (String m : waitForSent(6)) {
			ret.add(new JSONObject(m));
		}
		return ret;
	}
}
