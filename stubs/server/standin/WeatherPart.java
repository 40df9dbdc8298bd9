/*
 * OpenWeatherMap's part of the stand-in server: find (by city name), weather (current values) and
 * forecast/city (3-hour entries from today to the day after tomorrow, in UTC), answered from the
 * table of cities that the run gives it, temperatures in kelvin. A request without an APPID is refused.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherPart {
	static final List<String> HOSTS = List.of("api.openweathermap.org", "openweathermap.org");
	private static final double KELVIN = 273.15;
	private static final long DAY = 86400000L;
	private final List<JSONObject> mCities = new ArrayList<JSONObject>();

	/** A city of the table: its weather now and for the days to come. */
	public synchronized void city(int id, String name, double celsius, int pressure, int humidity,
			String description, String icon) throws JSONException {
		mCities.add(new JSONObject().put("id", id).put("name", name).put("celsius", celsius)
				.put("pressure", pressure).put("humidity", humidity).put("description", description).put("icon", icon));
	}

	synchronized String answer(StandInServer.Request req) throws JSONException {
		if (req.params.get("APPID") == null) {
			return new JSONObject().put("cod", 401).put("message", "Invalid API key").toString();
		}
		if (req.path.endsWith("/data/2.5/find")) {
			JSONArray list = new JSONArray();
			for (JSONObject c : mCities) {
				if (c.getString("name").equalsIgnoreCase(req.params.get("q"))) {
					list.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
				}
			}
			return new JSONObject().put("message", list.length() > 0 ? "accurate" : "not found")
					.put("cod", list.length() > 0 ? "200" : "404").put("count", list.length()).put("list", list).toString();
		}
		JSONObject city = byId(req.params.get("id"));
		// An id that is missing or not in the table gives null here, whereas OpenWeatherMap
		// answers such a request with a JSON body whose cod is 404.
		if (city == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (req.path.endsWith("/data/2.5/weather")) {
			return entry(city, now).put("id", city.getInt("id")).put("name", city.getString("name")).toString();
		}
		if (req.path.endsWith("/data/2.5/forecast/city")) {
			SimpleDateFormat txt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			txt.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONArray list = new JSONArray();
			// Steps from midnight UTC today for three days, giving 24 entries that include hours
			// already past, where OpenWeatherMap's forecast covers five days ahead of now.
			for (long t = now / DAY * DAY; t < now / DAY * DAY + 3 * DAY; t += 3 * 3600000L) {
				list.put(entry(city, t).put("dt_txt", txt.format(t)));
			}
			return new JSONObject().put("city", new JSONObject().put("id", city.getInt("id")).put("name", city.getString("name")))
					.put("cnt", list.length()).put("list", list).toString();
		}
		return null;
	}

	private JSONObject byId(String id) throws JSONException {
		for (JSONObject c : mCities) {
			if (String.valueOf(c.getInt("id")).equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static JSONObject entry(JSONObject city, long time) throws JSONException {
		double k = city.getDouble("celsius") + KELVIN;
		return new JSONObject().put("dt", time / 1000)
				.put("main", new JSONObject().put("temp", k).put("temp_min", k).put("temp_max", k)
						.put("pressure", city.getInt("pressure")).put("humidity", city.getInt("humidity")))
				.put("weather", new JSONArray().put(new JSONObject().put("description", city.getString("description"))
						.put("icon", city.getString("icon"))));
	}
}
