/*
 * Makes the test act as the phone's SMS radio. An ISms proxy answers SmsManager's calls,
 * ShadowSmsManager records what is sent, and the test answers by broadcasting each sent
 * PendingIntent with a result code. A frame from the watch becomes one SMS, or a multipart one
 * when it is long. An empty SMS is dropped. Each SMS is reported back once, as a Type 9 message
 * with the reason and the text: after its last part succeeds, or at its first failed part, with
 * later results ignored.
 */
package com.lannelio.wwm5.sms;

import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.deliverStartedServices;
import static com.lannelio.wwm5.AppHost.sentMessages;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import com.lannelio.wwm5.NotificationApplication;

import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** The watch asks for SMS; the test is the SMS radio, which answers with the sent broadcast. */
@RunWith(RobolectricTestRunner.class)
public class WatchSmsTest {
	/**
	 * Set at the start of the test, since result broadcasts through it.
	 */
	private NotificationApplication mApp;

	@Test
	public void smsFromTheWatchIsSentAndItsResultGoesBack() throws Exception {
		mApp = app();
		installSmsService();
		Watch watch = new Watch();
		mApp.getBluetoothConf().setBluetoothAddress(Watch.ADDR, "Watch");
		BtSmsService service = deliverStartedServices(null);
		// The service has sent its Type 11 message by now, so the link is up before the watch
		// sends a frame.
		watch.waitFor("\"C\":0}", service);

		watch.send("+4712345678", "Hi there");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor("SMS", () -> sms.getLastSentTextMessageParams() != null);
		assertEquals("+4712345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Hi there", sms.getLastSentTextMessageParams().getText());
		// Drops the messages recorded so far, so assertResult sees only the SMS report.
		sentMessages();
		result(sms.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
		assertResult("OK", "Hi there");

		// an empty SMS is dropped, and the next frame is read as usual
		watch.send("557", "");
		// Nothing is expected from the empty SMS, so the test waits a while before sending the
		// next frame.
		Thread.sleep(500);

		// 424 bytes: the length's low byte is 0xA8
		String longSms = "Longer than one SMS, so the phone sends it in parts. ".repeat(8);
		watch.send("555", longSms);
		waitFor("multipart SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
		List<String> parts = sms.getLastSentMultipartTextMessageParams().getParts();
		assertTrue(parts.size() > 1);
		assertEquals(longSms, String.join("", parts));
		List<PendingIntent> sent = sms.getLastSentMultipartTextMessageParams().getSentIntents();
		for (int i = 0; i < sent.size(); i++) {
			result(sent.get(i), Activity.RESULT_OK);
			if (i < sent.size() - 1) {
				// While parts are still pending, nothing is reported to the watch.
				assertTrue(sentMessages().isEmpty());
			}
		}
		assertResult("OK", longSms);

		watch.send("556", longSms);
		// Waits on the new destination, because the previous multipart SMS is still recorded.
		waitFor("multipart SMS", () -> "556".equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress()));
		sent = sms.getLastSentMultipartTextMessageParams().getSentIntents();
		result(sent.get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
		// The first part's failure is reported at once with that error, before the other parts are
		// answered.
		assertResult("ERROR_RADIO_OFF", longSms);
		for (int i = 1; i < sent.size(); i++) {
			result(sent.get(i), Activity.RESULT_OK);
		}
		// The later successful parts of the failed SMS report nothing.
		assertTrue("reported once", sentMessages().isEmpty());
	}

	/**
	 * The phone's SMS service, which SmsManager.divideMessage asks for the subscription (it has one) and whether SMS go over IMS (no).
	 * Robolectric's ShadowSmsManager records what is sent.
	 */
	private static void installSmsService() {
		// Every ISms call goes to this handler: asBinder gets a fresh Binder, methods returning
		// int get 1, methods returning boolean get false, and all others get null.
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
		// Registered under the name isms, so SmsManager finds it when it looks up the service.
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}

	/** The radio's answer: the sent PendingIntent's broadcast with a result code. */
	private void result(PendingIntent sent, int code) {
		// An ordered broadcast's initial code is what the receiver reads as its result code, which
		// is how the radio's outcome reaches the service.
		mApp.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
		com.lannelio.wwm5.AppHost.idle();
	}

	private void assertResult(String reason, String sms) throws Exception {
		List<String> msgs = sentMessages();
		// Exactly one message must have been sent to the watch since the last read; the failure
		// shows them all.
		assertEquals(msgs.toString(), 1, msgs.size());
		JSONObject result = new JSONObject(msgs.get(0));
		assertEquals(9, result.getInt("Type"));
		assertEquals(reason, result.getString("R"));
		assertEquals(sms, result.getString("M"));
	}
}
