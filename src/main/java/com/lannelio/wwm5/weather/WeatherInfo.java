/*
 * Holds one weather reading: high and low temperature in Celsius, city, description text, date,
 * pressure, humidity and an icon number, set once by either constructor. Fahrenheit values are
 * computed on demand from the Celsius fields. toJson packs the reading into a short-keyed JSON
 * string tagged with NotificationApplication.BT_MSG_WEATHER. writeToParcel and CREATOR let Android
 * pass the object between components, so the private Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.lannelio.wwm5.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.common.utils.Utils;
import com.lannelio.wwm5.NotificationApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information on the weather.
 */
public class WeatherInfo implements Parcelable {
    public static final int TIME_CHANGED = 10;

    public static final int TODAY_TYPE = 11;

    public static final int TOMORROW_TYPE = 12;

    float mCdgreeH;

    float mCdgreeL;

    String mCity;

    String mText;

    Date mDate;

    int mIcon;
    
    int mPressure;
    
    int mHumidity;

    public int getPressure() {
		return mPressure;
	}

	public int getHumidity() {
		return mHumidity;
	}

	public WeatherInfo(float cdgreeH, float cdgreeL, String city, String text, Date date, 
    		int pressure, int humidity,int icon) {
        mCdgreeH = cdgreeH;
        mCdgreeL = cdgreeL;
        mCity = city;
        mText = text;
        mDate = date;
        mPressure = pressure;
        mHumidity = humidity;
        mIcon = icon;
    }

    public float getCDgreeH() {
        return mCdgreeH;
    }

    public float getCDgreeL() {
        return mCdgreeL;
    }

    public String getCity() {
        return mCity;
    }

    public String getDescription() {
        return mText;
    }

    public double getFDgreeH() {
        // Converts Celsius to Fahrenheit, e.g. 20 gives 20 * 9 / 5 + 32 = 68.
        return mCdgreeH * 9f / 5f + 32;
    }

    public double getFDgreeL() {
        return mCdgreeL * 9f / 5f + 32;
    }

    public Date getDate() {
        return mDate;
    }

    public int getIcon() {
        return mIcon;
    }

    public String toJson(boolean isCelcius) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Type", NotificationApplication.BT_MSG_WEATHER);
            // Temperatures are sent as one-decimal strings in the chosen unit, e.g. 21.46 becomes
            // "21.5", and the unit key names it.
            jsonObject.put("TH", String.format("%1$.1f", isCelcius ? mCdgreeH : getFDgreeH()));
            jsonObject.put("TL", String.format("%1$.1f", isCelcius ? mCdgreeL : getFDgreeL()));
            jsonObject.put("U", isCelcius ? "Celsius" : "Fahrenheit");
            jsonObject.put("W", mText);
            jsonObject.put("H", mHumidity);
            jsonObject.put("P", mPressure);
            jsonObject.put("C", mCity);
            jsonObject.put("T", Utils.getTimeString(mDate));
            jsonObject.put("I", mIcon);
        } catch (JSONException e) {
            // If a put fails, the keys added before it stay in the object and that partial JSON is
            // still returned below.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "WeatherInfo:\t" + mCity + ", " + mText + ", " + mCdgreeH
                + ", " + mCdgreeL + ", " + mDate + ", " + mHumidity + ", " 
                + mPressure+ ", " + mIcon;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    private WeatherInfo(Parcel in) {
    	mCdgreeH = in.readFloat();
    	mCdgreeL = in.readFloat();
        mCity = in.readString();
        mText = in.readString();
        // Rebuilds the date from the epoch milliseconds that writeToParcel stored.
        mDate = new Date(in.readLong());
        // Pressure and humidity travel as longs to match writeLong, and narrowing back to int
        // loses nothing because they started as ints.
        mPressure = (int)in.readLong();
        mHumidity = (int)in.readLong();
        mIcon = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeFloat(mCdgreeH);
    	out.writeFloat(mCdgreeL);
    	out.writeString(mCity);
    	out.writeString(mText);
    	// mDate must be non-null here, or getTime throws a NullPointerException.
    	out.writeLong(mDate.getTime());
    	out.writeLong(mPressure);
    	out.writeLong(mHumidity);
    	out.writeInt(mIcon);
    }
    
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Parcelable.Creator<WeatherInfo> CREATOR = new Parcelable.Creator<WeatherInfo>() {
        @Override
        public WeatherInfo createFromParcel(Parcel in) {
        	return new WeatherInfo(in);
        }

        @Override
        public WeatherInfo [] newArray(int size) {
            return new WeatherInfo[size];
        }
    };
}
