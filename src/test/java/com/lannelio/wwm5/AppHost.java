package com.lannelio.wwm5;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lannelio.wwm5.sms.BtSmsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Android's part in the tests: the main looper, started services, dialogs. */
public final class AppHost {
	private AppHost() {
	}

	public static NotificationApplication app() {
		return (NotificationApplication) RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the alert shown last, or null. */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The watch messages that BtSmsService.sendMessage asked for since the last call. */
	public static List<String> sentMessages() {
		List<String> ret = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (i.hasExtra(BtSmsService.DATA_BT_MSG)) {
				ret.add(i.getStringExtra(BtSmsService.DATA_BT_MSG));
			}
		}
		return ret;
	}

	/** Picks an item of the main screen's test-message menu (MainActivity.onClick): what it sent. */
	public static List<JSONObject> testMenu(int item) throws JSONException {
		sentMessages();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		main.onClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (String m : sentMessages()) {
			ret.add(new JSONObject(m));
		}
		return ret;
	}

	/** The class of the activity that an intent starts. */
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether one of the intents started since the last look asks BtSmsService for this request. */
	public static boolean serviceAskedFor(int request) {
		boolean ret = false;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			ret |= i.getIntExtra("request", -1) == request;
		}
		return ret;
	}

	/** Waits until messages of this type were sent, and returns those. */
	public static List<String> waitForSent(int type) {
		String prefix = "{\"Type\":" + type + ",";
		List<String> ret = new ArrayList<String>();
		waitFor("messages of type " + type, () -> {
			for (String m : sentMessages()) {
				if (m.startsWith(prefix)) {
					ret.add(m);
				}
			}
			return !ret.isEmpty();
		});
		return ret;
	}

	/** Hands each intent that startService recorded to the service, as Android would. */
	public static BtSmsService deliverStartedServices(BtSmsService service) {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(BtSmsService.class, intent).create().get();
			}
			service.onStartCommand(intent, 0, 1);
		}
		idle();
		return service;
	}
}
