package com.lannelio.wwm5.weather;

import android.content.Context;
import android.util.Log;

import java.util.Date;

public class WeatherFunc {

	private static String TAG = "NS_WEATHER";
	interface WeatherInterface {
		
		/**
		 * Test whether the weather service can be reached
		 *  
		 * @return 1, ready, 0, not ready, -1, network error
		 */
		int isReady();

		/**
		 * Get weather information.
		 *  
		 * @param city	Name of city in English
		 * @return 1, success, -1, network failure, -2, city not found, 0, NOK 
		 */
		int getWeatherByCity(String city);

		/**
		 * Get weather inforamtion by longitude and latitude.
		 * 
		 * @param lon	Longitude
		 * @param lat	Latitude
		 * @return 1, success, -1, network failure, 0, NOK
		 */
		int getWeatherByLocation(double lon, double lat);

		/**
		 * Get today's weather information.
		 * 
		 * @return Today's weather, or null
		 */
		WeatherInfo getToday();
		
		/**
		 * Get tomorrow's weather information.
		 * 
		 * @return Tomorrow's weather, or null
		 */
		WeatherInfo getTomorrow();
		
		/**
		 * Get weather information for the last found city
		 * 
		 * @return 1, success, -1, network failure, -2, no city, 0, NOK
		 */
		int getWeatherByDefault();
		
		/**
		 * Get current weather information
		 * 
		 * @return Current weather information (null, if failed)
		 */
		WeatherInfo getCurrent();
		
		/**
		 * Save weather information
		 * 
		 * @param c
		 */
		boolean save(Context c);

		/**
		 * Load weather information
		 * 
		 * @param c
		 */
		boolean load(Context c);		
	}
	
	/**
	 * One backend shared by all callers, created lazily. save and load return false until it
	 * exists, so load before init restores nothing.
	 */
	static WeatherInterface wif = null;
	
	public WeatherFunc(){
	}
	
	/**
	 * The instance is created once, but every call repeats the isReady network probe.
	 */
	public static int init() {
		if (wif == null) {
			wif = new OpenWeather();
		}
		return wif.isReady();
	}
	
	public static int getWeatherByCity(String city) {
		if (wif == null) {
			init();
		}
		return wif.getWeatherByCity(city);
	}
	
	private static final long DAY_MM_SEC = 86400000;	// 24 * 3600 * 1000
	
	public static WeatherInfo getToday(boolean fetch) {
		if (wif == null) {
			init();
		}
		WeatherInfo ret = wif.getToday();
		if (ret != null) {
			long mmsec = (new Date().getTime()) / DAY_MM_SEC * DAY_MM_SEC;	// Today			
			long weatherDate = ret.getDate().getTime(); 
			// Today is valid from today's UTC midnight through the next midnight inclusive.
			// Otherwise the default city is refetched. If that fails, the stale value is still
			// returned.
			if (weatherDate < mmsec || weatherDate > mmsec + DAY_MM_SEC) {
				if (1 == wif.getWeatherByDefault()) {
					ret = wif.getToday();				
				} else {
					Log.e(TAG, "Failed to init weather");
				}				
			}
		} else {
			// These calls may hit the network, so they belong off the UI thread.
			if (1 == wif.getWeatherByDefault()) {
				ret = wif.getToday();
			} else {
				Log.e(TAG, "Failed to init weather");
			}
		}
		
		return ret;
	}
	
	public static WeatherInfo getTomorrow(boolean fetch) {
		if (wif == null) {
			init();
		}
		WeatherInfo ret = wif.getTomorrow();
		if (ret != null) {
			// Tomorrow is valid from tomorrow's UTC midnight through the day after. A failed
			// refetch is not logged here.
			long mmsec = (new Date().getTime()) / DAY_MM_SEC * DAY_MM_SEC + DAY_MM_SEC;	// Next day			
			long weatherDate = ret.getDate().getTime(); 
			
			if (weatherDate < mmsec || weatherDate > mmsec + DAY_MM_SEC) {
				if (1 == wif.getWeatherByDefault()) {
					ret = wif.getTomorrow();
				}
			}
		} else {
			if (1 == wif.getWeatherByDefault()) {
				ret = wif.getTomorrow();
			}
		}
		return ret;
	}

	public static WeatherInfo getCurrent() {
		if (wif == null) {
			init();
		}
		return wif.getCurrent();
	}
	
	public static boolean save(Context c) {
		return (wif == null)?false:wif.save(c);
	}
	
	public static boolean load(Context c) {
		return (wif == null)?false:wif.load(c);
	}
}
