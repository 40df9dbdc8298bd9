/*
 * Holds the weather settings shown in the app's settings list: the chosen city and a Celsius flag,
 * persisted in the WeatherConf preferences file, plus an in-memory current reading that is never
 * saved. A set city turns the status on, and the summary shows the city, or a no-city label, with
 * the unit name.
 */
package com.lannelio.wwm5.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

public class WeatherConf implements NotificationApplication.ConfIntf {

	Context mContext = null;

	String mCity = null;
	boolean mIsCelcius = true;
	
	private WeatherInfo mCurrent = null;
	
	public WeatherConf(Context c) {
		mContext = c;
	}
	
	@Override
	public boolean isStatusOn() {
		// Weather counts as on exactly when a city is set.
		return (mCity != null);
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_weather);
	}
	
	@Override
	public String getSummary() {
		String format = mContext.getString(R.string.weather_summary);
		String cel = mContext.getString(R.string.celcius);
		String unit;
		if (mIsCelcius) {
			unit = mContext.getString(R.string.celcius);
		} else {
			unit = mContext.getString(R.string.fahrenheit);
		}
		
		String city = mCity;
		if (city == null) {
			city = mContext.getString(R.string.no_city);
		}
		
		// The format string takes the city first, then the unit label.
		String ret = String.format(format, city, unit);

		return ret;
	}
	
	public void setCurrent(WeatherInfo wi) {
		mCurrent = wi;
	}
	
	public WeatherInfo getCurrent() {
		return mCurrent;
	}
	
	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, WeatherActivity.class);
		c.startActivity(intent);
	}

	private static final String SPNAME = "WeatherConf",
				CITY = "CITY", CELCIUS="Celcius"
			;
	@Override
	public boolean save(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);
		SharedPreferences.Editor edit = sp.edit(); 
		// A null city is not written, so a city saved earlier stays in the file and returns on the
		// next load.
		if (mCity != null) {
			edit.putString(CITY, mCity);
		}

		edit.putBoolean(CELCIUS, mIsCelcius);

		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(SPNAME, 0);		
		
		mCity = sp.getString(CITY, null);
		// Celsius is the default when nothing is stored.
		mIsCelcius = sp.getBoolean(CELCIUS, true);
		
		return true;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getCity() {
		return mCity;
	}

	public void setUnit(boolean isCelcius) {
		mIsCelcius = isCelcius;
	}
	
	public boolean getUnit() {
		return mIsCelcius;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_weather;
	}

}
