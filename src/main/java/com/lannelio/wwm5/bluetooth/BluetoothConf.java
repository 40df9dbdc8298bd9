/*
 * Holds the chosen Bluetooth device's address and name, stores them in the "MAIN_CONF" shared
 * preferences, and supplies the title, icon, summary and settings screen the app lists through
 * ConfIntf. setBluetoothAddress changes memory only; the values persist only after save, and load
 * must run before getters return stored values.
 */
package com.lannelio.wwm5.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

public class BluetoothConf implements NotificationApplication.ConfIntf {
	private String mBluetoothAddress;
	private String mBluetoothName;
	/**
	 * Neither saved nor loaded, so each new instance starts as connected.
	 */
	private boolean mConnected = true;
	private Context mContext;

	private static final String SPNAME = "MAIN_CONF";
	private static final String BTADDR = "BTADDR";
	private static final String BTNAME = "BTNAME";

	public BluetoothConf(Context c) {
		mContext = c;
	}

	public void setConnected(boolean connected) {
		mConnected = connected;
	}

	public boolean getConnected() {
		return mConnected;
	}

	@Override
	public boolean save(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(BTADDR, mBluetoothAddress);
		edit.putString(BTNAME, mBluetoothName);
		// commit writes synchronously and returns whether the write succeeded.
		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);
		// Missing keys read as null, which isStatusOn reports as off.
		mBluetoothAddress = sp.getString(BTADDR, null);
		mBluetoothName = sp.getString(BTNAME, null);
		return true;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_bluetooth_set);
	}

	@Override
	public boolean isStatusOn() {
		return mBluetoothAddress != null;
	}

	@Override
	public String getSummary() {

		String ret;
		if (mBluetoothAddress != null) {
			ret = String.format(
					mContext.getString(R.string.bluetooth_set_ready),
					(mBluetoothName == null ? mBluetoothAddress : mBluetoothName));
		} else {
			ret = mContext.getString(R.string.bluetooth_set_not_ready);
		}
		return ret;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, BluetoothActivity.class);
		c.startActivity(intent);

	}

	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}

	public void setBluetoothAddress(String addr, String name) {
		mBluetoothAddress = addr;
		mBluetoothName = name;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_bluetooth;
	}

}
