/*
 * Robolectric tests of the weather feature against a local server that knows Beijing and Oslo,
 * each with temperature, pressure, humidity, description and icon code. The first test drives the
 * screen through its search alerts, a successful search that stores the city and sends two day
 * messages, and the unit button. The second calls WeatherFunc directly: the current weather, the
 * two days with their dates, saving and loading, a Parcel round trip, and a new fetch when the
 * stored day is out of date. Searches run off the main thread, so their alerts are awaited with
 * waitFor.
 */
package com.lannelio.wwm5.weather;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.sentMessages;
import static com.lannelio.wwm5.AppHost.testMenu;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private static final long DAY = 86400000L;
	private StandInServer mServer;
	private final NotificationApplication mApp = app();

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer().useAsProxy();
		mServer.weather().city(1816670, "Beijing", 3.0, 1030, 40, "haze", "50d");
		mServer.weather().city(3143244, "Oslo", -4.5, 1012, 80, "light snow", "13d");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void weatherScreenSearchesTheCitySendsTheDaysAndTogglesTheUnit() throws Exception {
		ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
		WeatherActivity screen = controller.get();
		// A blank city is rejected at once, so its alert is checked without waiting.
		search(screen, " ");
		assertEquals(mApp.getString(R.string.city_is_empty_alert), alert());
		search(screen, "Atlantis");
		waitFor("not-found alert", () -> mApp.getString(R.string.failed_to_found_alert).equals(alert()));

		// A .invalid proxy host never resolves, so the Oslo search fails with the connection
		// alert; useAsProxy restores the server afterwards.
		System.setProperty("http.proxyHost", "no-network.invalid");
		search(screen, "Oslo");
		waitFor("connection alert", () -> mApp.getString(R.string.internet_connection_failed_alert).equals(alert()));
		mServer.useAsProxy();

		// Called before the search with its result dropped, so the later call is expected to hold
		// just this search's two days.
		sentMessages();
		search(screen, "Oslo");
		// A found city finishes the screen, so isFinishing marks the end of the search.
		waitFor("the city", screen::isFinishing);
		assertEquals("Oslo", mApp.getWeatherConf().getCity());
		List<JSONObject> days = new ArrayList<JSONObject>();
		for (String m : sentMessages()) {
			days.add(new JSONObject(m));
		}
		assertEquals(2, days.size());
		for (JSONObject day : days) {
			assertEquals(3, day.getInt("Type"));
			// Both days carry Oslo's current -4.5 in Celsius.
			assertEquals("-4.5", day.getString("TH"));
		}

		assertEquals(mApp.getString(R.string.weather_unit), ((Button) screen.findViewById(R.id.buttonIsCecius)).getText());
		screen.findViewById(R.id.buttonIsCecius).performClick();
		// The unit is stored by the time pause returns, as the new WeatherConf loaded next reads
		// Fahrenheit (getUnit false).
		controller.pause();
		WeatherConf stored = new WeatherConf(mApp);
		stored.load(mApp);
		assertFalse(stored.getUnit());
		assertEquals("Oslo", stored.getCity());
		assertEquals(String.format(mApp.getString(R.string.weather_summary), "Oslo", mApp.getString(R.string.fahrenheit)),
				mApp.getWeatherConf().getSummary());
		days = testMenu(1);
		assertEquals(2, days.size());
		for (JSONObject day : days) {
			// -4.5 °C converts as -4.5 × 9 / 5 + 32 = 23.9 °F.
			assertEquals("-4.5 Celsius", "23.9", day.getString("TH"));
			assertEquals("Fahrenheit", day.getString("U"));
		}
	}

	@Test
	public void refreshPathsGiveTheCurrentWeatherAndFetchAnOutOfDateDayAgain() throws Exception {
		// getWeatherByCity returns 1 for a city the server knows.
		assertEquals(1, WeatherFunc.getWeatherByCity("Oslo"));
		WeatherInfo current = WeatherFunc.getCurrent();
		assertEquals("Oslo", current.getCity());
		assertEquals(-4.5, current.getCDgreeH(), 0.05);
		assertEquals(80, current.getHumidity());

		// Integer division drops the time of day: 200000000 ms gives 2 × 86400000 = 172800000, the
		// start of that UTC day.
		long today = System.currentTimeMillis() / DAY * DAY;
		assertEquals(today, WeatherFunc.getToday(false).getDate().getTime());
		assertEquals(today + DAY, WeatherFunc.getTomorrow(false).getDate().getTime());
		// Oslo's icon code 13d comes out as icon 8.
		assertEquals(8, WeatherFunc.getToday(false).getIcon());

		// The cast gives direct access to the stored days mToday and mTomorrow.
		OpenWeather service = (OpenWeather) WeatherFunc.wif;
		// both days kept across a restart, and the icon through a Parcel
		WeatherFunc.save(mApp);
		WeatherFunc.load(mApp);
		assertEquals(1012, service.mToday.getPressure());
		assertEquals(80, service.mTomorrow.getHumidity());
		Parcel parcel = Parcel.obtain();
		service.mToday.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed before reading, or createFromParcel would start after
		// the written data.
		parcel.setDataPosition(0);
		assertEquals(8, WeatherInfo.CREATOR.createFromParcel(parcel).getIcon());
		// A day dated yesterday at 30 degrees: getToday(true) must replace it with a fresh day
		// dated today showing Oslo's -4.5, not the stored 30.
		service.mToday = new WeatherInfo(30f, 30f, "Oslo", "", new Date(today - DAY), 0, 0, 1);
		WeatherInfo fetched = WeatherFunc.getToday(true);
		assertEquals(today, fetched.getDate().getTime());
		assertTrue(new JSONObject(fetched.toJson(true)).getString("TH").equals("-4.5"));
	}

	/**
	 * Types the city and clicks search, as a user would.
	 */
	private static void search(WeatherActivity screen, String city) {
		((EditText) screen.findViewById(R.id.editTextCity)).setText(city);
		screen.findViewById(R.id.buttonSearchCity).performClick();
	}
}
