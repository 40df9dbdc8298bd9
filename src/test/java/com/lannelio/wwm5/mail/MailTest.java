/*
 * Tests the mail account screens and the forwarding of mail to the watch against GreenMail, which
 * setUp starts with POP3 and IMAP on free loopback ports and one user. MailActivity lists accounts
 * and opens NewMailActivity, which edits, checks and saves an account in the app's MailConf.
 * testMenu(3) fetches each configured account, and sendMailMessages keeps only the mail messages.
 * Each test starts a new server, and tearDown stops it.
 */
package com.lannelio.wwm5.mail;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.testMenu;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import jakarta.mail.Flags;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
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

/** The user's mail server is GreenMail, a real POP3 and IMAP server on loopback ports. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
	private GreenMail mMail;
	private GreenMailUser mUser;
	private NotificationApplication mApp;

	@Before
	public void setUp() throws Exception {
		// the mail classes find their content handlers through this loader: the sandbox's
		Thread.currentThread().setContextClassLoader(MailTest.class.getClassLoader());
		mMail = new GreenMail(new ServerSetup[] { ServerSetupTest.POP3.port(freePort()),
				ServerSetupTest.IMAP.port(freePort()) });
		mMail.start();
		mUser = mMail.setUser("watch@example.com", "watch", "secret");
		mApp = app();
	}

	@After
	public void tearDown() {
		mMail.stop();
	}

	@Test
	public void accountsAreAddedCheckedEditedAndDeleted() throws Exception {
		MailActivity list = Robolectric.buildActivity(MailActivity.class).setup().get();
		list.findViewById(R.id.buttonAdd).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		NewMailActivity edit = Robolectric.buildActivity(NewMailActivity.class, add).setup().get();
		// A new account has no Delete button.
		assertEquals(View.GONE, edit.findViewById(R.id.buttonDel).getVisibility());
		EditText port = (EditText) edit.findViewById(R.id.editTextPort);
		edit.findViewById(R.id.textViewImap).performClick();
		// Switching protocol fills in the default port, 143 for IMAP and 110 for POP3. A port the
		// user typed, such as 995, survives the next switch.
		assertEquals("143", port.getText().toString());
		edit.findViewById(R.id.textViewPop3).performClick();
		assertEquals("110", port.getText().toString());
		port.setText("995");
		edit.findViewById(R.id.textViewImap).performClick();
		assertEquals("995", port.getText().toString());

		// A wrong password against the real IMAP port. The check completes asynchronously, so the
		// test waits for the alert.
		fill(edit, "Work", "wrong", mMail.getImap().getPort());
		edit.findViewById(R.id.buttonSave).performClick();
		waitFor("setup-wrong alert", () -> mApp.getString(R.string.mail_setup_wrong_alert).equals(alert()));
		// A port that was just freed has no listener, so the connection fails and a different
		// alert appears.
		fill(edit, "Work", "secret", freePort());
		edit.findViewById(R.id.buttonSave).performClick();
		waitFor("connection alert", () -> mApp.getString(R.string.internet_connection_failed_alert).equals(alert()));
		port.setText("imap");
		edit.findViewById(R.id.buttonSave).performClick();
		// A non-numeric port is rejected at once, without waiting.
		assertEquals("a port that is no number", mApp.getString(R.string.mail_setup_wrong_alert), alert());
		fill(edit, "Work", "secret", mMail.getImap().getPort());
		edit.findViewById(R.id.buttonSave).performClick();
		waitFor("saved", edit::isFinishing);
		// Only a working login saves the account, stored as IMAP.
		assertEquals(MailInfo.MAIL_TYPE_IMAP, mApp.getMailConf().getMailInf().get(0).getType());

		list = Robolectric.buildActivity(MailActivity.class).setup().get();
		ListView mails = (ListView) list.findViewById(R.id.listViewMails);
		View row = mails.getAdapter().getView(0, null, mails);
		assertEquals("Work", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("watch", ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
		// Clicking a row opens the editor for that account, with Delete shown and the fields
		// filled in.
		mails.performItemClick(row, 0, 0);
		edit = Robolectric.buildActivity(NewMailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.buttonDel).getVisibility());
		assertEquals("Work", ((EditText) edit.findViewById(R.id.editTextMailName)).getText().toString());
		edit.findViewById(R.id.textViewPop3).performClick();
		fill(edit, "Home", "secret", mMail.getPop3().getPort());
		edit.findViewById(R.id.buttonSave).performClick();
		// Saving the edited entry replaces it rather than adding a second one, as the reload below
		// shows.
		waitFor("edited", edit::isFinishing);
		MailConf reloaded = new MailConf(mApp);
		reloaded.load(mApp);
		assertEquals(1, reloaded.getMailInf().size());
		assertEquals("Home", reloaded.getMailInf().get(0).getMailName());
		assertEquals(MailInfo.MAIL_TYPE_POP3, reloaded.getMailInf().get(0).getType());

		// IDX 0 opens the first stored account directly.
		edit = Robolectric.buildActivity(NewMailActivity.class,
				new Intent(mApp, NewMailActivity.class).putExtra(NewMailActivity.IDX, 0)).setup().get();
		edit.findViewById(R.id.buttonDel).performClick();
		// Delete closes the screen at once and removes the account from the stored list.
		assertTrue(edit.isFinishing());
		reloaded = new MailConf(mApp);
		reloaded.load(mApp);
		assertTrue(reloaded.getMailInf().isEmpty());
	}

	@Test
	public void newPop3MailsGoToTheWatchNewestFirstAtMostTen() throws Exception {
		mApp.getMailConf().addMailConf(new MailInfo("Home", "watch", "secret", "127.0.0.1",
				mMail.getPop3().getPort(), MailInfo.MAIL_TYPE_POP3));
		List<JSONObject> sent = sendMailMessages();
		assertEquals(1, sent.size());
		// With an empty mailbox the send is one message with Index 0.
		assertEquals("placeholder", 0, sent.get(0).getInt("Index"));

		long now = System.currentTimeMillis();
		for (int i = 1; i <= 11; i++) {
			// Mail i is dated (12 − i) minutes ago, so Mail 11 is the newest at 1 minute. Only
			// Mail 11 is flagged seen.
			deliver("Mail " + i, "<p>Body " + i + "</p>", new Date(now - (12 - i) * 60000L), i == 11);
		}
		sent = sendMailMessages();
		// Eleven mails, at most ten sent: Mail 11 down to Mail 2, with Index 1 to 10. Mail 1, the
		// oldest, is dropped.
		assertEquals(10, sent.size());
		for (int i = 0; i < 10; i++) {
			assertEquals("Mail " + (11 - i), sent.get(i).getString("S"));
			assertEquals(i + 1, sent.get(i).getInt("Index"));
			assertEquals(4, sent.get(i).getInt("Type"));
		}
		// The markup of "<p>Body 11</p>" is gone from M. N carries the sender and R the account
		// name.
		assertEquals("Body 11", sent.get(0).getString("M").trim());
		assertEquals("from@example.com", sent.get(0).getString("N"));
		assertEquals("Home", sent.get(0).getString("R"));
		assertEquals(1, sent.get(1).getInt("EventType"));

		sent = sendMailMessages();
		assertEquals("Mail 11", sent.get(0).getString("S"));
		// A mail sent on an earlier pass comes back with EventType 4 instead of 1.
		assertEquals("sent before", 4, sent.get(0).getInt("EventType"));
	}

	@Test
	public void imapMailsGoToTheWatchSeenOnesAsRead() throws Exception {
		mApp.getMailConf().addMailConf(new MailInfo("Work", "watch", "secret", "127.0.0.1",
				mMail.getImap().getPort(), MailInfo.MAIL_TYPE_IMAP));
		// GreenMail marks a mail seen when its body is read from a read-only inbox, which an IMAP
		// server does not (RFC 3501 EXAMINE); the client's peek keeps the flags as they were
		System.setProperty("mail.imap.peek", "true");
		deliver("Seen", "old news", new Date(), true);
		// Date headers carry whole seconds, so the pauses give the three mails distinct, ordered
		// times.
		Thread.sleep(1100);
		deliver("Unseen", "news", new Date(), false);
		Thread.sleep(1100);
		// This message has no From header, and its N comes back empty.
		mUser.deliver(GreenMailUtil.newMimeMessage("To: watch@example.com\r\nSubject: No sender\r\nDate: "
				+ new MailDateFormat().format(new Date()) + "\r\n\r\nhi\r\n"));
		List<JSONObject> sent = sendMailMessages();
		// Newest first: the seen mail carries EventType 4 and the unseen one carries 1.
		assertEquals(3, sent.size());
		assertEquals("No sender", sent.get(0).getString("S"));
		assertEquals("", sent.get(0).getString("N"));
		assertEquals("Unseen", sent.get(1).getString("S"));
		assertEquals("from@example.com", sent.get(1).getString("N"));
		assertEquals(1, sent.get(1).getInt("EventType"));
		assertEquals("Seen", sent.get(2).getString("S"));
		assertEquals(4, sent.get(2).getInt("EventType"));
	}

	/** The test-message menu's mail item, which fetches each account and sends what is new. */
	private List<JSONObject> sendMailMessages() throws Exception {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (JSONObject jo : testMenu(3)) {
			// Keeps only messages whose Type is 4, the type every mail message is asserted to
			// have.
			if (jo.getInt("Type") == 4) {
				ret.add(jo);
			}
		}
		return ret;
	}

	private void deliver(String subject, String body, Date sent, boolean seen) throws Exception {
		// Builds a raw message with CRLF line ends. The SEEN flag is set before delivery so the
		// server stores it with the mail.
		MimeMessage msg = GreenMailUtil.newMimeMessage("From: from@example.com\r\nTo: watch@example.com\r\nSubject: "
				+ subject + "\r\nDate: " + new MailDateFormat().format(sent)
				+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body + "\r\n");
		if (seen) {
			msg.setFlag(Flags.Flag.SEEN, true);
		}
		mUser.deliver(msg);
	}

	private static void fill(NewMailActivity edit, String name, String password, int port) {
		((EditText) edit.findViewById(R.id.editTextMailName)).setText(name);
		((EditText) edit.findViewById(R.id.editTextMailUserName)).setText("watch");
		((EditText) edit.findViewById(R.id.editTextPassword)).setText(password);
		((EditText) edit.findViewById(R.id.editTextHost)).setText("127.0.0.1");
		((EditText) edit.findViewById(R.id.editTextPort)).setText(String.valueOf(port));
	}

	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed before returning, so
	 * the number is free at that moment but not held.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
