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
			JSONObject jj = new JSONObject();
			try {
				jj.put("Type", NotificationApplication.BT_MSG_HEIGHT);
				jj.put("T", Utils.getTimeString(date));
				jj.put("Temperature", String.format("%1$.1f", temp));
				jj.put("Height", String.format("%1$.1f", height));
				ret = jj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
