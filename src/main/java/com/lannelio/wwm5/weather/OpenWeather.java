/*
 * Fetches weather from the OpenWeatherMap HTTP API and keeps the parsed today and tomorrow
 * forecasts plus the last found city id in memory. A city search resolves a name to an id, and
 * that id drives a forecast request whose list is scanned for the first entries after today's and
 * tomorrow's midnight. The id is the shared state: getWeatherByCity sets it, while
 * getWeatherByDefault and getCurrent only work once it is set, either by a search or by load. save
 * and load copy the id and both days to and from a SharedPreferences file so they survive
 * restarts.
 */
package com.lannelio.wwm5.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.common.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeather implements WeatherFunc.WeatherInterface {

	// Params
	private static final String APP_ID="YOUR_OPENWEATHERMAP_APP_ID";
	/**
	 * Milliseconds per day; dividing epoch milliseconds by it and multiplying back truncates to
	 * midnight UTC, e.g. 129600000 (1.5 days) becomes 86400000.
	 */
	private static final long DAY_MM_SEC = 86400000;	// 24 * 3600 * 1000
	/**
	 * Subtracted from the Kelvin temperatures the service returns to get Celsius, so 300.16 K
	 * becomes 27.0; its negative is also the load default that fails the temperature checks.
	 */
	private static final float KELVIN = (float)273.16;		
	
	/**
	 * Set by getWeatherByCityId outside test mode, cleared on a forecast parse failure, and
	 * restored by load.
	 */
	WeatherInfo mToday;
	WeatherInfo mTomorrow;
	/**
	 * Null until a city search succeeds or load finds a stored id; while null, getCurrent returns
	 * null and getWeatherByDefault returns -2.
	 */
	String mCityId = null;
	
	
	@Override
	public WeatherInfo getToday() {
		return mToday;
	}

	@Override
	public WeatherInfo getTomorrow() {
		return mTomorrow;
	}
	
	@Override
	public WeatherInfo getCurrent() {
		WeatherInfo ret = null;
		
		if (mCityId == null) {
			
		} else {
			// Current conditions use the stored id, so a search or a load must have set it first.
			String url = "http://api.openweathermap.org/data/2.5/weather?id=" + mCityId + "&APPID=" + APP_ID;
			try {			
				String cityJsonStr = Utils.connServerForResult(url);
				JSONObject json = new JSONObject(cityJsonStr);
				// The service gives seconds since the epoch; the long multiplier keeps the
				// millisecond value from overflowing int.
				long dateNum = json.getInt("dt") * 1000L;
				Date date = new Date(dateNum);
				String city = json.getString("name");
				JSONObject main = json.getJSONObject("main");
				if (main != null) {
					// Current data carries one temperature, so it is passed as both high and low,
					// with an empty description and icon -1.
					float temp = (float)main.getDouble("temp") - KELVIN;
					int press = main.getInt("pressure");
					int humidity= main.getInt("humidity");
					ret = new WeatherInfo(temp, temp, city, "", date, press, humidity, -1);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}	
	

	/**
	 * Test whether the weather service can be reached
	 *  
	 * @return 1, ready or 0, not ready, -1, network error
	 */
	@Override
	public int isReady() {
		int ret = -1;
		
		try {			
			// Probes the service with a fixed city search; a hit runs the forecast parse in test
			// mode so the stored days are untouched. If the search returns zero matches the result
			// stays -1, the same as a network error.
			String cityJsonStr = Utils.connServerForResult("http://api.openweathermap.org/data/2.5/find?q=beijing&APPID="+APP_ID);
			JSONObject json = new JSONObject(cityJsonStr);
			int count = json.getInt("count");
			if (count > 0) {
				String cityId = json.getJSONArray("list").getJSONObject(0).getString("id");
				ret = getWeatherByCityId(cityId, true);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			ret = 0;
		} catch (UnknownHostException e) {
			// network unavailable, keep -1
		}
		
		return ret;
	}

	/**
	 * Get weather information include Today and Tommorow.
	 *  
	 * @param city	Name of city in English
	 * @return 1, success, -1, network failure, -2, city not found, 0, NOK 
	 */
	@Override
	public int getWeatherByCity(String city) {
		int ret = -2;
		String urlCity = city;
		try {
			// If UTF-8 encoding fails, the raw city name goes into the URL.
			urlCity = URLEncoder.encode(city,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String url = "http://api.openweathermap.org/data/2.5/find?q=" + urlCity +"&APPID="+APP_ID;
		try {			
			String cityJsonStr = Utils.connServerForResult(url);
			JSONObject json = new JSONObject(cityJsonStr);
			int count = -1;
			// A reply without a message field throws JSONException and yields 0; "not found" and a
			// zero count both leave -2.
			if (json.getString("message").equals("not found")) {
				count = -1;
				ret = -2;
			} else {
				count = json.getInt("count");
			}
			if (count > 0) {
				// The first match wins, and its id is kept even if the forecast fetch below fails,
				// so getWeatherByDefault can retry it later.
				mCityId = json.getJSONArray("list").getJSONObject(0).getString("id");
				ret = getWeatherByCityId(mCityId, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = 0;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			ret = -1;
		}
		
		return ret;
	}

	/**
	 * Get weather inforamtion by longitude and latitude (not supported).
	 * 
	 * @param lon	Longitude
	 * @param lat	Latitude
	 * @return -1
	 */
	@Override
	public int getWeatherByLocation(double lon, double lat) {
		int ret = -1;
		String url = "http://api.openweathermap.org/data/2.5/find/city?lat="+lat+"&lon="+lon+"&cnt=1&APPID="+APP_ID;
		return ret;
	}

	/**
	 * Get weather information for the last found city
	 * 
	 * @return 1 success, 0 failed, -1 network failed, -2 no city
	 */
	@Override
	public int getWeatherByDefault() {
		int ret = -2;
		if (mCityId != null) {
			ret = getWeatherByCityId(mCityId, false);
		}
		return ret;
	}
	
	/**
	 * Get Weather by cityId (parse the data from server)
	 * 
	 * @param id	City id
	 * @param test	Only check the data, don't store it
	 * @return 1 success, 0 failed, -1 network failed
	 */
	private int getWeatherByCityId(String id, boolean test) {
		// A null id throws before any request is built.
		if (id == null) {
			throw new IllegalArgumentException();
		}
		// Stays 0 when the forecast reports a cnt of 0.
		int ret = 0;
		String url = "http://openweathermap.org/data/2.5/forecast/city?id=" + id +"&APPID="+APP_ID;
		String weatherJsonStr = null;
		try {
			weatherJsonStr = Utils.connServerForResult(url);
			JSONObject json = new JSONObject(weatherJsonStr);
			JSONObject cityJson = json.getJSONObject("city");
			String cityName = cityJson.getString("name");
			int count = json.getInt("cnt");
			if (count > 0) {
				// Midnight UTC of the current day; tomorrow is one day later.
				long mmsec = (new Date().getTime()) / DAY_MM_SEC * DAY_MM_SEC;
				Date today = new Date(mmsec);
				Date tomorrow = new Date(mmsec+DAY_MM_SEC);
				
				// Try to get the weahter of today
				Date pDate = today;
				JSONArray ja = json.getJSONArray("list");
				// Entries are read in order: the first one strictly after today's midnight becomes
				// today, then the first strictly after tomorrow's midnight becomes tomorrow and
				// ends the scan. An entry dated exactly at a boundary is skipped because after()
				// is strict.
				for (int i=0; i<ja.length(); i++) {
					JSONObject weatherJson = ja.getJSONObject(i);
					String dateStr = weatherJson.getString("dt_txt");
					Date weatherDate = Utils.getDateByString(dateStr, "yyyy-MM-dd HH:mm:ss");
					if (weatherDate.after(pDate)) {
						if (pDate.equals(today)) {
							if (!test) {
								mToday = getWeatherByJson(weatherJson, cityName, today);								
							}
							pDate = tomorrow;							
						} else {
							if (!test) {
								mTomorrow = getWeatherByJson(weatherJson, cityName, tomorrow);								
							}
							break;
						}
					}
				}
				// Success is reported even if no entry matched a day; in that case mToday or
				// mTomorrow keep their previous values.
				ret = 1;
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure clears both days, so callers see null instead of a mix of old and
			// new days. Test mode leaves them as they are.
			if (!test) {
				mToday = null;
				mTomorrow = null;
			}
			ret = 0;
			// The app id is masked before the URL is logged.
			Log.i("NanoSmart", "url:\t" + url.replace(APP_ID, "***"));
			Log.i("NanoSmart", "cityJsonStr:\t" + weatherJsonStr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// A network failure leaves the stored days unchanged.
			ret = -1;
		}
		return ret;
	}	
	
	/**
	 * Get weather info from the json struct
	 * 
	 * @param json
	 * @param date
	 * @return
	 */
	private WeatherInfo getWeatherByJson(JSONObject json, String city, Date date) {
		// Two separate try blocks: a failure in the first keeps the defaults ("" and -1) for
		// fields not yet read, while a failure reading the temperatures makes the whole result
		// null.
		WeatherInfo ret = null;
		String description = "";
		int press = -1;
		int humidity = -1;
		int icon = -1;
		// get description
		try {
			// The first element of the weather array supplies both the description and the icon
			// code.
			description = json.getJSONArray("weather").getJSONObject(0).getString("description");
			press = json.getJSONObject("main").getInt("pressure");
			humidity = json.getJSONObject("main").getInt("humidity");
			String iconStr = json.getJSONArray("weather").getJSONObject(0).getString("icon");
			icon = iconStrToInt(iconStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			float tmpMin = (float)json.getJSONObject("main").getDouble("temp_min") - KELVIN;
			float tmpMax = (float)json.getJSONObject("main").getDouble("temp_max") - KELVIN;
			ret = new WeatherInfo(tmpMax, tmpMin, city, description, date, press, humidity, icon);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	/**
	 * Transfer icon string to int
	 * 
	 * @param icon	Icon string
	 */
	private int iconStrToInt(String icon) {
		// Day codes map to 1 through 9 and the matching night codes to the same value plus 10,
		// e.g. "10n" gives 16; any other code, or null, gives -1.
		int ret = -1;
		if ("01d".equals(icon)) {
			ret = 1;
			
		} else if ("01n".equals(icon)) {
			ret = 11;
			
		} else if ("02d".equals(icon)) {
			ret = 2;
		} else if ("02n".equals(icon)) {
			ret = 12;
		} else if ("03d".equals(icon)) {
			ret = 3;
		} else if ("03n".equals(icon)) {
			ret = 13;
		} else if ("04d".equals(icon)) {
			ret = 4;
		} else if ("04n".equals(icon)) {
			ret = 14;
		} else if ("09d".equals(icon)) {
			ret = 5;
		} else if ("09n".equals(icon)) {
			ret = 15;
		} else if ("10d".equals(icon)) {
			ret = 6;
		} else if ("10n".equals(icon)) {
			ret = 16;
		} else if ("11d".equals(icon)) {
			ret = 7;
		} else if ("11n".equals(icon)) {
			ret = 17;
		} else if ("13d".equals(icon)) {
			ret = 8;
		} else if ("13n".equals(icon)) {
			ret = 18;
		} else if ("50d".equals(icon)) {
			ret = 9;
		} else if ("50n".equals(icon)) {
			ret = 19;
		}
		return ret;
	}

	/**
	 * Keys in the OpenWeather preferences file; OPEN_WEATHER is the file name itself.
	 */
	private static final String 
		OPEN_WEATHER		= "OpenWeather",
		TODAY_CITY 			= "TODAY_CITY",
		TODAY_WEATHER 		= "TODAY_WEATHER",
		TODAY_TL			= "TODAY_TL",
		TODAY_TH			= "TODAY_TH",
		TODAY_DATE			= "TODAY_DATE",
		TODAY_PRESSURE		= "TODAY_PRESSURE",
		TODAY_HUMIDITY		= "TODAY_HUMIDITY",
		TODAY_ICON			= "TODAY_ICON",
		TOMORROW_CITY 		= "TOMORROW_CITY",
		TOMORROW_WEATHER 	= "TOMORROW_WEATHER",
		TOMORROW_TL			= "TOMORROW_TL",
		TOMORROW_TH			= "TOMORROW_TH",
		TOMORROW_DATE		= "TOMORROW_DATE",
		TOMORROW_PRESSURE	= "TOMORROW_PRESSURE",
		TOMORROW_HUMIDITY	= "TOMORROW_HUMIDITY",
		TOMORROW_ICON		= "TOMORROW_ICON",
		CITY_ID				= "CITY_ID";
	
	@Override
	public boolean save(Context c) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sp = c.getSharedPreferences(OPEN_WEATHER, 0);
		SharedPreferences.Editor edit = sp.edit(); 
		// A null id is not written, so an id stored earlier is kept.
		if (mCityId != null) {
			edit.putString(CITY_ID, mCityId);
		}

		if (mToday != null) {
			edit.putString(TODAY_CITY, mToday.getCity());
			edit.putFloat(TODAY_TH, mToday.getCDgreeH());
			edit.putFloat(TODAY_TL, mToday.getCDgreeL());
			edit.putLong(TODAY_DATE, mToday.getDate().getTime());
			edit.putString(TODAY_WEATHER, mToday.getDescription());
			edit.putInt(TODAY_ICON, mToday.getIcon());
			edit.putInt(TODAY_PRESSURE, mToday.getPressure());
			edit.putInt(TODAY_HUMIDITY, mToday.getHumidity());
		} else {
			// When a day is null its fields are not written and both date keys are set to 0.
			edit.putLong(TODAY_DATE, 0);
			edit.putLong(TOMORROW_DATE, 0);
		}
		
		if (mTomorrow != null) {
			edit.putString(TOMORROW_CITY, mTomorrow.getCity());
			edit.putFloat(TOMORROW_TH, mTomorrow.getCDgreeH());
			edit.putFloat(TOMORROW_TL, mTomorrow.getCDgreeL());
			edit.putLong(TOMORROW_DATE, mTomorrow.getDate().getTime());
			edit.putString(TOMORROW_WEATHER, mTomorrow.getDescription());
			edit.putInt(TOMORROW_ICON, mTomorrow.getIcon());
			edit.putInt(TOMORROW_PRESSURE, mTomorrow.getPressure());
			edit.putInt(TOMORROW_HUMIDITY, mTomorrow.getHumidity());
		} else {
			edit.putLong(TODAY_DATE, 0);
			edit.putLong(TOMORROW_DATE, 0);
		}
		
		// commit writes synchronously and reports whether the write succeeded.
		return edit.commit();
	}

	@Override
	public boolean load(Context c) {
		SharedPreferences sp = c.getSharedPreferences(OPEN_WEATHER, 0);		
		mCityId = sp.getString(CITY_ID, null);
		
		// Start of tomorrow in UTC; today's stored date must fall before it.
		long mmsec = new Date().getTime() / DAY_MM_SEC * DAY_MM_SEC + DAY_MM_SEC;	// Next day
		
		String city = sp.getString(TODAY_CITY, null);
		String weather = sp.getString(TODAY_WEATHER, null);
		// Defaults are -KELVIN as a float, which is slightly below the double -273.16, so a
		// missing temperature fails the check below.
		float th = sp.getFloat(TODAY_TH, -KELVIN);
		float tl = sp.getFloat(TODAY_TL, -KELVIN);
		int pressure = sp.getInt(TODAY_PRESSURE, -1);
		int humidity = sp.getInt(TODAY_HUMIDITY, -1);
		long dateTime = sp.getLong(TODAY_DATE, mmsec+100);	// Default fails the date check below
		int icon = sp.getInt(TODAY_ICON, -1);
		
		// Every field except the icon must be present for today to load; otherwise both days are
		// dropped.
		if (city != null && weather != null && th > -273.16 
				&& tl > -273.16 && dateTime < mmsec 
				&& humidity != -1 && pressure != -1) {
			mToday = new WeatherInfo(th, tl, city, weather, new Date(dateTime), pressure, humidity, icon);					
		} else {
			mToday = null;
			mTomorrow = null;
		}

		city = sp.getString(TOMORROW_CITY, null);
		weather = sp.getString(TOMORROW_WEATHER, null);
		th = sp.getFloat(TOMORROW_TH, -KELVIN);
		tl = sp.getFloat(TOMORROW_TL, -KELVIN);
		dateTime = sp.getLong(TOMORROW_DATE, mmsec+100);
		pressure = sp.getInt(TOMORROW_PRESSURE, -1);
		humidity = sp.getInt(TOMORROW_HUMIDITY, -1);
		icon = sp.getInt(TOMORROW_ICON, -1);
		
		// Tomorrow loads only when today did and its date is before tomorrow's midnight plus 100
		// ms, so a stored date equal to that midnight passes. Any failure here drops today as
		// well, so the two days are restored together or not at all.
		if (city != null && weather != null
				&& th > -273.16 && tl > -273.16 
				&& dateTime < mmsec + 100 && mToday != null
				&& humidity != -1 && pressure != -1
				) {
			mTomorrow = new WeatherInfo(th, tl, city, weather, new Date(dateTime), pressure, humidity, icon);			
		} else {
			mToday = null;
			mTomorrow = null;			
		}
		
		// Always reports true; missing data shows up as null days instead.
		return true;
	}

}
