/*
 * Keeps an on/off setting for altitude tracking. While tracking is on, it takes fixes from one
 * location provider that supports altitude, keeps the latest altitude and asks BtSmsService to
 * send a height message on each fix. The constructor picks the provider once. startActivity
 * toggles the state: it either sends the user to the system location settings or calls setHeight,
 * which registers or removes the single listener. save writes the flag to a private preferences
 * file, while load resets it to off.
 */
package com.lannelio.wwm5.height;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.sms.BtSmsService;

public class HeightConf implements NotificationApplication.ConfIntf {
	
	private static final String SPNAME = "HeightConf";
	private static final String HEIGHT = "Height";
	
	Context mContext = null;
	
	/**
	 * Starts true, but load sets it to false. isStatusOn, getHeightStatus and getSummary all read
	 * this flag, and only setHeight and load change it.
	 */
	boolean mIsHeight = true;
	
	private PendingIntent mAlarm = null;

	private WMLocationListener mListener = new WMLocationListener();
	
	/**
	 * Stays at -1000 until the first fix arrives; after that it holds the last reported altitude.
	 */
	double mCurrentHeight = -1000;
	
	LocationManager mLocationManager;
	String mProvider;
	
	public HeightConf(Context context) {
		mContext = context;
		// Replaces the instance from the field initializer before anything registers it.
		// removeUpdates only detaches a listener when it gets the same object that
		// requestLocationUpdates got, so this field must not be reassigned while tracking is on.
		mListener = new WMLocationListener();
        // Get the location manager
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Create a criteria object to retrieve provider
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// detail
        criteria.setAltitudeRequired(true); // need height
        criteria.setBearingRequired(false); // not need bearing
        criteria.setCostAllowed(true); // allow charge
        
        // Get the name of the best provider
        mProvider = mLocationManager.getBestProvider(criteria, true);
	}
	
	@Override
	public boolean isStatusOn() {
		return mIsHeight;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_height);
	}
	
	public double getCurrentHeight() {
		return mCurrentHeight;
	}

	@Override
	public String getSummary() {
		String ret = mContext.getString(R.string.height_summary);
		String status = mContext.getString(R.string.height_off);
		if (mIsHeight) {
			status = mContext.getString(R.string.height_on);
		}
		ret = String.format(ret, status);
		return ret;
	}

	@Override
	public void startActivity(Context context) {
		// isSet is the opposite of the current state, so each call flips tracking. Example:
		// tracking is off and the provider is disabled, so the toast and the settings screen
		// appear, mIsHeight stays false, and the user has to call again after enabling location.
		boolean isSet = false;
		if (!getHeightStatus()) {
			isSet = true;
		}
		if (!mLocationManager.isProviderEnabled(mProvider) && isSet) {
			Toast.makeText(context, R.string.weather_turn_on_gps_alert, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			context.startActivity(intent);
		} else {
			setHeight(isSet);
		}
	}

	@Override
	public boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(HEIGHT, mIsHeight);
		return edit.commit();
	}

	@Override
	public boolean load(Context context) {
		boolean bRet = true;
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		// Height tracking always starts switched off
		mIsHeight = false;
		return bRet;
	}

	public boolean getHeightStatus() {
		return mIsHeight;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon;
	}
	
	private void setHeight(boolean isEnable) {
		mIsHeight = isEnable;
		if (mIsHeight) {
			try {
				// Asks for updates no more often than every 5000 ms, and only after the device has
				// moved at least 20 metres. An IllegalArgumentException is printed, and mIsHeight
				// still stays true.
				mLocationManager.requestLocationUpdates(mProvider, 5000, 20, mListener);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			try {
				mLocationManager.removeUpdates(mListener);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class WMLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			mCurrentHeight = location.getAltitude();
			// Runs on every fix after mCurrentHeight has been updated. There is no throttling here
			// beyond the request's time and distance limits.
			BtSmsService.sendHeightMessage(mContext);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	}
	
	
	

}
