package com.lannelio.wwm5;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.testMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.common.utils.Utils;
import com.lannelio.wwm5.sms.InboxProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The main screen's test-message menu (its button stays hidden): each item sends what it names. */
@RunWith(RobolectricTestRunner.class)
public class TestMenuTest {

	@Test
	public void eachItemSendsItsMessage() throws Exception {
		NotificationApplication app = app();
		StandInServer server = new StandInServer().useAsProxy();
		server.weather().city(1816670, "Beijing", 3.0, 1030, 40, "haze", "50d");
		server.weather().city(3143244, "Oslo", 11.0, 1012, 80, "rain", "10d");
		app.getWeatherConf().setCity("Oslo");
		InboxProvider inbox = Robolectric.setupContentProvider(InboxProvider.class, "sms");
		inbox.add("111", "read before");
		app.getCalendarConf().load(app);
		inbox.add("+4712345678", "unread");
		Utils.writeMsg(app, "an error\n");

		assertEquals(List.of(1), types(0));
		assertTrue(alert().contains("{\"Type\":1,"));
		assertEquals(List.of(3, 3), types(1));
		List<JSONObject> sms = testMenu(2);
		assertEquals(1, sms.size());
		assertEquals("unread", sms.get(0).getString("M"));
		assertEquals(List.of(4), types(3));
		assertEquals("{\"Type\":11,\"C\":0}", testMenu(4).get(0).toString());
		assertEquals(List.of(7), types(5));
		assertEquals(List.of(), types(6));
		assertEquals("Fail to get twitter, please login first", alert());
		assertEquals(List.of(), types(7));
		assertEquals("Success to upload", alert());
		assertNotNull(server.accounts().upload("msg_"));
		assertFalse(new File(app.getFilesDir(), "msg.txt").exists());
		server.stop();
	}

	private static List<Integer> types(int item) throws Exception {
		List<Integer> ret = new ArrayList<Integer>();
		for (JSONObject m : testMenu(item)) {
			ret.add(m.getInt("Type"));
		}
		return ret;
	}
}
