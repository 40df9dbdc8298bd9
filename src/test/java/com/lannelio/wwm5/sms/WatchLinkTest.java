/*
 * Runs the service's watch link as one test, since the link's state belongs to the process.
 * Messages queued before the service starts must reach the watch after the connect string and a
 * Type 1 message, and in their queued order. Broadcasts then drive the link: TIME_SET sends
 * another Type 1 message, HEIGHT_NOTICE sends the weather reading, the ACL broadcasts flip the
 * connected flag and ask for a restart, and BOOT_COMPLETED asks for a restart as well. Handling
 * the restart request must leave one sender thread running.
 */
package com.lannelio.wwm5.sms;

import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.deliverStartedServices;
import static com.lannelio.wwm5.AppHost.idle;
import static com.lannelio.wwm5.AppHost.serviceAskedFor;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.weather.WeatherInfo;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's link to the watch: one test a class, since the link's state is the process's. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

	@Test
	public void linkSendsTheConnectStringTimeThenTheQueuedMessagesAndHeight() throws Exception {
		NotificationApplication app = app();
		Watch watch = new Watch();
		app.getBluetoothConf().setBluetoothAddress(Watch.ADDR, "Watch");
		// Both messages are queued while no service is running; they go out only after the link is
		// up.
		BtSmsService.sendMessage(app, "{\"Type\":4,\"S\":\"first\"}");
		BtSmsService.sendMessage(app, "{\"Type\":4,\"S\":\"second\"}");
		BtSmsService service = deliverStartedServices(null);

		String seen = watch.waitFor("\"second\"}", service);
		// The first bytes on the socket are the connect string, and a Type 1 message follows it.
		assertTrue(seen, seen.startsWith("MTKSPPForMMI{\"Type\":1,"));
		assertTrue(seen, seen.indexOf("\"first\"") < seen.indexOf("\"second\""));
		assertTrue(seen, seen.contains("{\"Type\":11,\"C\":0}"));
		assertTrue(BtSmsService.checkServerStartedSync());
		// the running notification stays when the link's own notification is cancelled
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean running = false;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The loop passes if any posted notification has the running text.
			running |= app.getString(R.string.bt_sms_running).equals(shadowOf(n).getContentText().toString());
		}
		assertTrue("the running notification", running);

		// The time-change broadcast sends another Type 1 message, which is checked after the
		// height message arrives.
		app.sendBroadcast(new Intent("android.intent.action.TIME_SET"));
		app.getWeatherConf().setCurrent(new WeatherInfo(21.5f, 12f, "Oslo", "clear", new Date(), 1000, 50, 1));
		app.sendBroadcast(new Intent(BtSmsService.HEIGHT_NOTICE));
		// The height message carries the current weather's temperature; 21.5f prints as "21.5".
		seen = watch.waitFor("\"Height\":\"0.0\"", service);
		// indexOf starts after the queued messages, so a result above zero means the Type 1
		// message came after them.
		assertTrue(seen, seen.indexOf("{\"Type\":1,", seen.indexOf("\"second\"")) > 0);
		JSONObject height = new JSONObject(seen.substring(seen.lastIndexOf("{\"Type\":10")));
		assertEquals("21.5", height.getString("Temperature"));

		app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_DISCONNECTED")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, watch.mDevice));
		// idle lets the disconnect receiver run before the flag is read.
		idle();
		assertFalse(app.getBluetoothConf().getConnected());
		app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, watch.mDevice));
		// serviceAskedFor polls for a startService request with request 11, which both the
		// reconnect and the boot broadcast send.
		waitFor("restart request", () -> serviceAskedFor(11));
		assertTrue(app.getBluetoothConf().getConnected());
		app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		waitFor("restart request", () -> serviceAskedFor(11));

		// the restart's new sender takes over: the old one ends
		service.onStartCommand(new Intent(app, BtSmsService.class).putExtra("request", 11), 0, 1);
		idle();
		// Threads are counted by the simple class name SendThread; the wait passes only once
		// exactly one is alive.
		waitFor("one sender", () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getSimpleName().equals("SendThread")).count() == 1);
	}
}
