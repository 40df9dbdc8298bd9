/*
 * Screen where the user types a city and toggles the temperature unit. Resuming fills the field
 * from the weather settings and pausing saves them. A search runs on a background task that
 * resolves the city and refreshes today and tomorrow through WeatherFunc; on success it stores the
 * city, sends both days as JSON over BtSmsService and closes the screen, otherwise it shows an
 * alert matching the result code.
 */
package com.lannelio.wwm5.weather;

import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.sms.BtSmsService;

public class WeatherActivity extends ModeActivity implements View.OnClickListener {
	
	// Request Code
	private static final int TURN_ON_GPS = 1;	
	private static final int ALARM_REPEAT = 1000 * 60; 	
	
	LocationManager mLocationManager ;

	EditText mEditTextCity;
	Button mButtonUnit;
	TextView mTextViewHeight;
	Button mButtonHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_layout);

		initTitle(R.string.title_activity_weather, R.drawable.head_icon_weather);

		mEditTextCity = (EditText) findViewById(R.id.editTextCity);
		mButtonUnit = (Button) findViewById(R.id.buttonIsCecius);
		
		findViewById(R.id.buttonSearchCity).setOnClickListener(this);
		mButtonUnit.setOnClickListener(this);
		mTextViewHeight = (TextView) findViewById(R.id.textViewHeight);
		mButtonHeight = (Button) findViewById(R.id.buttonHeight);
		mButtonHeight.setOnClickListener(this);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {		
		super.onResume();
		update();
	}


	@Override
	protected void onPause() {
		// Settings are saved on every pause, so a unit toggle or a city set by a search survives
		// leaving the screen.
		mApp.getWeatherConf().save(mApp);
		super.onPause();
	}

	private void update() {
		// A null city leaves whatever the user has typed in the field.
		if (mApp.getWeatherConf().getCity() != null) {
			mEditTextCity.setText(mApp.getWeatherConf().getCity());
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.buttonSearchCity:
			searchCity();
			break;
		case R.id.buttonIsCecius:
			// Flips between Celsius and Fahrenheit; the flag is only persisted on pause.
			mApp.getWeatherConf().setUnit(!mApp.getWeatherConf().getUnit());						
			update();
			break;
		case R.id.buttonHeight:
			update();								
			break;
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case TURN_ON_GPS:
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				}
				update();
				break;
		}
	}
	
	private void searchCity() {
		String city = mEditTextCity.getEditableText().toString();
		// Whitespace-only input counts as empty and never reaches the network.
		if (city.trim().length() == 0) {
			Utils.showAlert(this, R.string.app_name, R.string.city_is_empty_alert);
		} else {			
			AsyncTask<String, String, Integer> searchTask = new SearchCityTask();
			// The dialog is dismissed in onPostExecute whatever the result.
			Utils.showProgressDialog(R.string.app_name, R.string.search_city_text, this, null);
			searchTask.execute(city);	
		}
	}
	
	class SearchCityTask extends AsyncTask<String, String, Integer> {

		String mCity;
		
		@Override
		protected Integer doInBackground(String... params) {
			mCity = params[0];
			// Runs off the UI thread because each WeatherFunc call makes network requests.
			int ret = WeatherFunc.getWeatherByCity(mCity);
			if (1 == ret) {
				// After a good search, init checks the service, and the getToday and getTomorrow
				// calls refetch any day that is missing or outside its date range, leaving fresh
				// values cached for onPostExecute.
				if (WeatherFunc.init() == 1) {
					WeatherFunc.getToday(true);
					WeatherFunc.getTomorrow(true);
					WeatherFunc.getToday(false);
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Utils.dismissProgressDialog();
			// Result codes other than 1, 0, -1 and -2 only close the progress dialog.
			if (result.intValue() == 1) {
				// The city is stored only on success, so a failed search keeps the old setting.
				mApp.getWeatherConf().setCity(mCity);
				// Each day is sent only if non-null, formatted with the current unit flag.
				if (WeatherFunc.getToday(false) != null)
					BtSmsService.sendMessage(mApp, WeatherFunc.getToday(false).toJson(mApp.getWeatherConf().getUnit()));
				if (WeatherFunc.getTomorrow(false) != null)
					BtSmsService.sendMessage(mApp, WeatherFunc.getTomorrow(false).toJson(mApp.getWeatherConf().getUnit()));
				finish();
			} else if (result.intValue() == 0) {
				Utils.showAlert(WeatherActivity.this, R.string.app_name, R.string.failed_unknown_alert);								
			} else if (result.intValue() == -1) {
				Utils.showAlert(WeatherActivity.this, R.string.app_name, R.string.internet_connection_failed_alert);
			} else if (result.intValue() == -2) {
				Utils.showAlert(WeatherActivity.this, R.string.app_name, R.string.failed_to_found_alert);
			}			
		}
	}

}
