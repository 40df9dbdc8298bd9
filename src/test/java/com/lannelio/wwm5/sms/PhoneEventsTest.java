/*
 * Starts the service through AppHost with no watch linked and checks two things that work without
 * a link. With no device chosen, the service posts the fail notification and reports no running
 * server. With inbox and contacts providers registered, each new inbox row is sent as one message
 * carrying the number and body, or the contact's name when the number is saved. Destroying the
 * service must remove its inbox observer.
 */
package com.lannelio.wwm5.sms;

import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.deliverStartedServices;
import static com.lannelio.wwm5.AppHost.sentMessages;
import static com.lannelio.wwm5.AppHost.waitFor;
import static com.lannelio.wwm5.AppHost.waitForSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service without a link: the fail notification, and the SMS inbox observer. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest {

	@Test
	public void noChosenDeviceMeansNoLinkAndTheFailNotification() {
		NotificationApplication app = app();
		// No Bluetooth address was set, so the started service has no device to link to.
		deliverStartedServices(null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// id 1 is the link's own notification, beside the running one
		waitFor("fail notification", () -> shadowOf(nm).getNotification(1) != null);
		assertEquals(app.getString(R.string.turn_on_bluetooth), shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// checkServerStartedSync stays false without a link.
		assertFalse(BtSmsService.checkServerStartedSync());
	}

	@Test
	public void newInboxRowsGoToTheWatch() throws Exception {
		NotificationApplication app = app();
		// Registers the inbox under the sms authority and adds a row before the service starts, so
		// only later rows should count.
		InboxProvider inbox = Robolectric.setupContentProvider(InboxProvider.class, "sms");
		inbox.add("111", "already there");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		BtSmsService service = deliverStartedServices(null);
		// A change notification and a second of idle time let the observer handle the existing
		// row; the recorded messages are then dropped so the next check sees only the new row.
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		sentMessages();

		inbox.add("+4798765432", "new one");
		// Exactly one message for one new row: the existing row is not sent again.
		List<String> sms = waitForSent(2);
		assertEquals(1, sms.size());
		JSONObject jo = new JSONObject(sms.get(0));
		assertEquals("+4798765432", jo.getString("N"));
		assertEquals("new one", jo.getString("M"));

		inbox.add("+4712345678", "from a friend");
		// The contacts provider knows this number, so the message's N field carries the name.
		assertEquals("a saved number goes by its name", "Anna", new JSONObject(waitForSent(2).get(0)).getString("N"));

		service.onDestroy();
		// Destroying the service unregisters its observer from the SMS URIs.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
	}

	/** The phone's contacts: one saved number, looked up by its last ten digits. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor always has the display-name column; it has a row only when the lookup URI
			// ends in the saved number, so any other number finds nothing.
			MatrixCursor ret = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
			if ("4712345678".equals(uri.getLastPathSegment())) {
				ret.addRow(new Object[] { "Anna" });
			}
			return ret;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
