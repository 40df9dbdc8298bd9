/*
 * Builds the JSON text for one height message: a Type code, the current time, and the weather
 * temperature and altitude, each formatted to one decimal place with the default locale. It
 * returns null when no weather info is given or a JSON put fails.
 */
package com.lannelio.wwm5.height;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.weather.WeatherInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HeightFunc {

	public static String createHeight(double height, WeatherInfo infCurrent) {
		String ret = null;
		if (null != infCurrent) {
			float temp = infCurrent.getCDgreeH();
			Date date = new Date();
			JSONObject json = new JSONObject();
			try {
				json.put("Type", NotificationApplication.BT_MSG_HEIGHT);
				json.put("T", Utils.getTimeString(date));
				json.put("Temperature", String.format("%1$.1f", temp));
				json.put("Height", String.format("%1$.1f", height));
				ret = json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
