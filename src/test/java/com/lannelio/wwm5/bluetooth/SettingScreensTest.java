/*
 * Drives the Bluetooth device screen and the reminder lead-time screen (BtSmsMainActivity) under
 * Robolectric, and checks what each click stores. Persisted values are read back by loading a
 * fresh BluetoothConf or SmsConf. Status, summary and lead time are read from the app's own conf
 * objects.
 */
package com.lannelio.wwm5.bluetooth;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.idle;
import static com.lannelio.wwm5.AppHost.serviceAskedFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.sms.BtSmsMainActivity;
import com.lannelio.wwm5.sms.SmsConf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	private NotificationApplication mApp;
	private BluetoothAdapter mAdapter;

	@Before
	public void setUp() {
		mApp = app();
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Test
	public void bluetoothScreenChoosesABondedDeviceOrCloses() {
		shadowOf(mAdapter).setEnabled(true);
		BluetoothDevice watch = device("00:11:22:33:44:55", "Watch");
		BluetoothDevice other = device("66:77:88:99:AA:BB", "Headset");
		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(watch, other)));

		BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Four rows for two bonded devices: the devices sit at positions 1 and 2, and the
		// close-connection entry sits at 3.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(mApp.getString(R.string.close_spp_connectin), list.getAdapter().getItem(3));
		// A HashSet gives no fixed order, so the watch's row, 1 or 2, is found by its name.
		int watchRow = "Watch".equals(list.getAdapter().getItem(1)) ? 1 : 2;
		list.performItemClick(null, watchRow, watchRow);
		assertEquals("00:11:22:33:44:55", saved().getBluetoothAddress());
		assertTrue(serviceAskedFor(11));
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		list = (ListView) screen.findViewById(R.id.listView);
		// Row 3 is the close entry. It clears the saved address, turns the status off and sets the
		// not-ready summary, as asserted below.
		list.performItemClick(null, 3, 3);
		assertNull(saved().getBluetoothAddress());
		assertFalse(mApp.getBluetoothConf().isStatusOn());
		assertEquals(mApp.getString(R.string.bluetooth_set_not_ready), mApp.getBluetoothConf().getSummary());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void bluetoothOffAlertsAndCloses() {
		shadowOf(mAdapter).setEnabled(false);
		BluetoothActivity screen = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		assertEquals(mApp.getString(R.string.turn_on_bluetooth), alert());
		// The screen stays open until the alert's positive button is pressed and the main looper
		// has run.
		assertFalse("open while the alert is read", screen.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leadTimeScreenSavesTheChoice() {
		String[] types = mApp.getResources().getStringArray(R.array.reminder_type);
		BtSmsMainActivity screen = Robolectric.buildActivity(BtSmsMainActivity.class, new Intent()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// One row per reminder type from R.array.reminder_type.
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 3, 3);
		assertTrue(screen.isFinishing());
		SmsConf conf = new SmsConf(mApp);
		conf.load(mApp);
		assertEquals(3, conf.getType());
		// Type 3 gives 30 × 60 × 1000 = 1,800,000 ms, which becomes the calendar conf's lead time.
		// Its summary formats types[3] into calender_summary.
		assertEquals(30 * 60 * 1000L, mApp.getCalendarConf().getPreTime());
		assertEquals(String.format(mApp.getString(R.string.calender_summary), types[3]),
				mApp.getCalendarConf().getSummary());

		screen = Robolectric.buildActivity(BtSmsMainActivity.class, new Intent()).setup().get();
		((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Row 0 stores a lead time of -1.
		assertEquals(-1L, mApp.getCalendarConf().getPreTime());
		assertEquals(5 * 60 * 1000L, preTimeOf(1));
	}

	/**
	 * Reads the lead time that SmsConf derives for a type without saving it. Type 1 gives 5 × 60 ×
	 * 1000 = 300,000 ms.
	 */
	private long preTimeOf(int type) {
		SmsConf conf = new SmsConf(mApp);
		conf.setType(type);
		return conf.getPreTime();
	}

	/**
	 * A freshly loaded BluetoothConf, so the checks see what was persisted and not the app's
	 * in-memory copy.
	 */
	private BluetoothConf saved() {
		BluetoothConf conf = new BluetoothConf(mApp);
		conf.load(mApp);
		return conf;
	}

	/**
	 * Builds a shadow device with a fixed address and name for the adapter's bonded set.
	 */
	private static BluetoothDevice device(String addr, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(addr);
		shadowOf(device).setName(name);
		return device;
	}
}
