package com.lannelio.wwm5.sms;

import static com.lannelio.wwm5.AppHost.deliverStartedServices;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lannelio.wwm5.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The watch, bonded and switched on, at the other end of the RFCOMM socket: it reads what the phone
 * writes and writes SMS requests. Bluetooth on a phone is Android's part, done with Robolectric's
 * shadows.
 */
class Watch {
	static final String ADDR = "00:11:22:33:44:55";
	final BluetoothDevice mDevice;
	private final BluetoothSocket mSocket;
	private final ByteArrayOutputStream mSeen = new ByteArrayOutputStream();

	Watch() throws IOException {
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		mDevice = ShadowBluetoothDevice.newInstance(ADDR);
		shadowOf(mDevice).setName("Watch");
		shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));
		mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.randomUUID());
		final InputStream in = shadowOf(mSocket).getOutputStreamSink();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[1024];
			try {
				for (int n; (n = in.read(buf)) > 0;) {
					synchronized (mSeen) {
						mSeen.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// the phone closed the link
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Hands the service what startService recorded until the watch has seen the text. */
	String waitFor(String text, BtSmsService service) {
		String[] seen = new String[1];
		try {
			AppHost.waitFor(text, () -> {
				deliverStartedServices(service);
				synchronized (mSeen) {
					seen[0] = new String(mSeen.toByteArray(), StandardCharsets.UTF_8);
				}
				return seen[0].contains(text);
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", the watch saw: " + seen[0]);
		}
		return seen[0];
	}

	/** The frame 00 00 01, phone length, phone, SMS length (2 bytes), SMS, 00 00. */
	void send(String phone, String sms) throws IOException {
		byte[] p = phone.getBytes(StandardCharsets.UTF_8);
		byte[] m = sms.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[] { 0, 0, 1, (byte) p.length });
		frame.write(p);
		frame.write(new byte[] { (byte) (m.length >> 8), (byte) m.length });
		frame.write(m);
		frame.write(new byte[] { 0, 0 });
		shadowOf(mSocket).getInputStreamFeeder().write(frame.toByteArray());
		shadowOf(mSocket).getInputStreamFeeder().flush();
	}
}
