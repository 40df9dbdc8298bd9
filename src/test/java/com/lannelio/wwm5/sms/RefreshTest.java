/*
 * Runs a periodic refresh from start to finish. It seeds weather, account, Twitter and mail data,
 * signs up an account, authorizes Twitter and Facebook, links the watch and starts the service. It
 * then broadcasts the service's ALARM_NOTICE alarm and checks that the watch's socket receives the
 * feeds in order, that a Facebook query follows, and that the account update and push and the
 * error-log upload took effect. The servers are stopped only when every assertion passes.
 */
package com.lannelio.wwm5.sms;

import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.deliverStartedServices;
import static com.lannelio.wwm5.AppHost.idle;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.common.utils.Utils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lannelio.wwm5.MainActivity;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.account.AccountFunc;
import com.lannelio.wwm5.facebook.FacebookActivity;
import com.lannelio.wwm5.mail.MailInfo;
import com.lannelio.wwm5.twitter.TwitterFunc;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

/** The periodic refresh, end to end: the link's alarm, the stand-ins, then the watch's socket. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	@Test
	public void theAlarmRefreshesEveryFeedAndTheWatchReceivesThem() throws Exception {
		NotificationApplication app = app();
		// Code that loads classes or resources through the thread's context class loader then
		// finds the test classpath.
		Thread.currentThread().setContextClassLoader(RefreshTest.class.getClassLoader());
		StandInServer server = new StandInServer().useAsProxy();
		server.weather().city(1816670, "Beijing", 3.0, 1030, 40, "haze", "50d");
		server.weather().city(3143244, "Oslo", 11.0, 1012, 80, "rain", "10d");
		server.accounts().release(99, "http://server-a.example/wime.apk");
		server.accounts().push(5, "Hello", "http://server-a.example/news");
		server.twitter().post("mentions_timeline", "friend", "hi watch", new Date(System.currentTimeMillis() - 60000));
		// POP3 runs on a port picked by freePort, and one message is delivered to the mailbox the
		// mail conf reads below.
		GreenMail mail = new GreenMail(ServerSetupTest.POP3.port(freePort()));
		mail.start();
		mail.setUser("watch@example.com", "watch", "secret").deliver(GreenMailUtil.newMimeMessage(
				"From: from@example.com\r\nSubject: Invoice\r\n\r\nPay me\r\n"));

		// The uid returned by signup is saved with the user, so the account requests during the
		// refresh carry it.
		int uid = AccountFunc.signup("me@example.com", "me@example.com", app);
		app.getAccountConf().setUserInfo("me@example.com", "me@example.com", uid);
		app.getAccountConf().save(app);
		// the last push was long ago
		app.getSharedPreferences("ACCOUNT_CONFIG", Context.MODE_PRIVATE).edit().putLong("LAST_PUSh", 1).commit();
		// The conf is reloaded so that it sees the push time written straight to the preferences.
		app.getAccountConf().load(app);
		// The error text is written to msg.txt; after the refresh it must have been uploaded under
		// a name starting with msg_ and the file deleted.
		Utils.writeMsg(app, "an error\n");
		app.getWeatherConf().setCity("Oslo");
		app.getMailConf().addMailConf(new MailInfo("Home", "watch", "secret", "127.0.0.1", mail.getPop3().getPort(),
				MailInfo.MAIL_TYPE_POP3));
		authorizeTwitter(app, server);
		Robolectric.buildActivity(FacebookActivity.class).setup().get().findViewById(R.id.buttonFacebookOath).performClick();

		Watch watch = new Watch();
		app.getBluetoothConf().setBluetoothAddress(Watch.ADDR, "Watch");
		BtSmsService service = deliverStartedServices(null);
		// Everything the watch saw before the alarm is skipped, so the order check looks only at
		// what the refresh sends.
		int before = watch.waitFor("{\"Type\":11,", service).length();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent alarm = null;
		// If several alarms carry ALARM_NOTICE, the last one found is used.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (BtSmsService.ALARM_NOTICE.equals(i.getAction())) {
				alarm = i;
			}
		}
		assertNotNull("the link's alarm", alarm);
		// The Facebook query count is taken before the broadcast, so a later rise shows the
		// refresh made a query.
		int fql = server.graph().fqlRequests();
		app.sendBroadcast(alarm);
		idle();
		// the height goes on the link at once, the others through the service's intents
		watch.waitFor("{\"Type\":10,", service);
		String seen = watch.waitFor("Invoice", service).substring(before);
		String[] inOrder = { "{\"Type\":1,", "\"C\":\"Oslo\"", "hi watch", "\"Type\":7", "Invoice" };
		int at = 0;
		// Each search starts at the previous match, so the parts must appear in this order; for
		// example, an Oslo entry seen only before the first Type 1 message fails.
		for (String part : inOrder) {
			at = seen.indexOf(part, at);
			assertTrue(part + " in " + seen, at >= 0);
		}
		waitFor("the Facebook update after the refresh", () -> server.graph().fqlRequests() > fql);

		assertEquals("http://server-a.example/wime.apk", app.getAccountConf().getLink());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push notification is posted under the id R.string.app_name, and its content intent
		// opens the pushed URL.
		Notification push = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("Hello", shadowOf(push).getContentText());
		assertEquals(Uri.parse("http://server-a.example/news"), shadowOf(push.contentIntent).getSavedIntent().getData());
		app.getAccountConf().load(app);
		// Reloading shows that the refresh stored a new push time, so needPush is false until a
		// day has passed.
		assertFalse("the next push waits a day", app.getAccountConf().needPush());
		assertNotNull(server.accounts().upload("msg_"));
		assertFalse(new File(app.getFilesDir(), "msg.txt").exists());
		mail.stop();
		server.stop();
	}

	/** The OAuth round trip of the Twitter screen: request token, the user's grant, the callback. */
	private static void authorizeTwitter(NotificationApplication app, StandInServer server) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		TwitterFunc twitter = app.getTwitterConf().getTwitter();
		twitter.doOauth(main);
		// doOauth starts a browser intent whose URI holds the request token; the server grants it
		// and returns the verifier.
		String token = shadowOf(main).getNextStartedActivity().getData().getQueryParameter("oauth_token");
		String verifier = server.twitter().grant(token);
		// The callback URI is handed straight to onAuthResult, as if the browser had returned to
		// the app with the verifier.
		twitter.onAuthResult(app, Uri.parse("wime://com.lannelio.wwm5.twitter?oauth_verifier=" + verifier));
		twitter.reset();
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed before the port
		// is returned for GreenMail to use.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
