package com.lannelio.wwm5.account;

import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelio.wwm5.MainActivity;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StandInServer mServer;
	private NotificationApplication mApp;
	private AccountConf mConf;

	@Before
	public void setUp() throws Exception {
		mServer = new StandInServer().useAsProxy();
		mApp = app();
		mConf = mApp.getAccountConf();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void firstRunSignsUpAndAStoredNameLogsIn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(AccountLoginActivity.class.getName(), toLogin.getComponent().getClassName());

		AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, toLogin).setup().get();
		EditText name = (EditText) login.findViewById(R.id.editTextUserName);
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(mApp.getString(R.string.account_username_create_hint), ShadowToast.getTextOfLatestToast());
		name.setText("watcher");
		assertEquals(mApp.getString(R.string.account_email_is_needed), text(login, R.id.textViewHint));
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(mApp.getString(R.string.account_email_is_needed), ShadowToast.getTextOfLatestToast());
		assertNull(mConf.getUserName());

		name.setText("watcher@example.com");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		waitFor("sign-up", () -> mConf.getUid() > 0);
		assertEquals("watcher@example.com", mServer.accounts().password("watcher@example.com"));
		AccountConf stored = new AccountConf(mApp);
		stored.load(mApp);
		assertEquals("watcher@example.com", stored.getUserName());
		assertEquals(mConf.getUid(), stored.getUid());

		int uid = mConf.getUid();
		mConf.setUserInfo("watcher@example.com", "watcher@example.com", -1);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("login", () -> mConf.getUid() == uid);
	}

	@Test
	public void accountScreenLogsInAndOut() {
		assertTrue(AccountFunc.signup("owner@example.com", "secret1", mApp) > 0);
		AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(mApp.getString(R.string.account_already_logout), text(screen, R.id.textViewHint));

		screen.findViewById(R.id.buttonAuthorize).performClick();
		assertEquals(mApp.getString(R.string.account_login_emtpy_username), alert());
		((EditText) screen.findViewById(R.id.editTextUserName)).setText("owner@example.com");
		screen.findViewById(R.id.buttonAuthorize).performClick();
		assertEquals(mApp.getString(R.string.account_login_emtpy_password), alert());

		((EditText) screen.findViewById(R.id.editTextPassword)).setText("wrong12");
		screen.findViewById(R.id.buttonAuthorize).performClick();
		waitFor("check-password alert", () -> mApp.getString(R.string.account_login_fail_check_password).equals(alert()));
		assertEquals(-1, mConf.getUid());

		((EditText) screen.findViewById(R.id.editTextPassword)).setText("secret1");
		screen.findViewById(R.id.buttonAuthorize).performClick();
		waitFor("login", () -> mConf.getUid() > 0);
		assertEquals(mApp.getString(R.string.account_already_login), text(screen, R.id.textViewHint));
		assertFalse(screen.findViewById(R.id.editTextUserName).isEnabled());

		screen.findViewById(R.id.buttonChangePassword).performClick();
		Intent change = shadowOf(screen).getNextStartedActivity();
		assertEquals(AccountChangePasswordActivity.class.getName(), change.getComponent().getClassName());
		assertEquals("owner@example.com", change.getStringExtra(AccountChangePasswordActivity.ACCOUNT_NAME));

		screen.findViewById(R.id.buttonExit).performClick();
		assertEquals(-1, mConf.getUid());
		assertEquals(mApp.getString(R.string.account_already_logout), text(screen, R.id.textViewHint));
	}

	@Test
	public void registerChecksItsRulesThenCreatesTheAccount() {
		AccountRegisterActivity screen = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.editTextUserName);
		EditText password = (EditText) screen.findViewById(R.id.editTextPassword);
		EditText confirm = (EditText) screen.findViewById(R.id.editTextPasswordConfirm);
		screen.findViewById(R.id.buttonRegister).performClick();
		assertEquals(mApp.getString(R.string.account_register_rule), alert());
		password.setText("x");
		assertHint(screen, R.string.account_login_emtpy_username);
		password.setText("");
		name.setText("new");
		assertHint(screen, R.string.account_email_is_needed);
		name.setText("new@example.com");
		assertHint(screen, R.string.account_password_need);
		password.setText("12345");
		assertHint(screen, R.string.account_password_min);
		password.setText("123456789012345678901");
		assertHint(screen, R.string.account_password_max);
		password.setText("123456");
		assertHint(screen, R.string.account_password_not_match);
		confirm.setText("123456");
		assertHint(screen, R.string.account_password_matches);

		screen.findViewById(R.id.buttonRegister).performClick();
		waitFor("registration", screen::isFinishing);
		assertTrue(mConf.getUid() > 0);
		assertEquals("new@example.com", mConf.getUserName());

		AccountRegisterActivity again = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
		((EditText) again.findViewById(R.id.editTextUserName)).setText("new@example.com");
		((EditText) again.findViewById(R.id.editTextPassword)).setText("654321");
		((EditText) again.findViewById(R.id.editTextPasswordConfirm)).setText("654321");
		again.findViewById(R.id.buttonRegister).performClick();
		waitFor("taken-name alert", () -> mApp.getString(R.string.account_register_fail_check_username).equals(alert()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void changePasswordNeedsTheOldOne() {
		int uid = AccountFunc.signup("pw@example.com", "oldpass", mApp);
		Intent intent = new Intent(mApp, AccountChangePasswordActivity.class)
				.putExtra(AccountChangePasswordActivity.ACCOUNT_NAME, "pw@example.com");
		AccountChangePasswordActivity screen = Robolectric.buildActivity(AccountChangePasswordActivity.class, intent)
				.setup().get();
		assertEquals("pw@example.com", ((TextView) screen.findViewById(R.id.editTextUserName)).getText().toString());
		((EditText) screen.findViewById(R.id.editTextOriginPassword)).setText("badpass");
		((EditText) screen.findViewById(R.id.editTextPassword)).setText("newpass");
		assertHint(screen, R.string.account_password_not_match);
		((EditText) screen.findViewById(R.id.editTextPasswordConfirm)).setText("newpass");
		screen.findViewById(R.id.buttonUpdate).performClick();
		waitFor("wrong-password alert", () -> mApp.getString(R.string.account_register_fail_check_username).equals(alert()));
		assertEquals("oldpass", mServer.accounts().password("pw@example.com"));

		((EditText) screen.findViewById(R.id.editTextOriginPassword)).setText("oldpass");
		screen.findViewById(R.id.buttonUpdate).performClick();
		waitFor("password change", screen::isFinishing);
		assertEquals("newpass", mServer.accounts().password("pw@example.com"));
		assertEquals(uid, mConf.getUid());
		assertEquals("newpass", mConf.getPassword());
	}

	private void assertHint(Activity screen, int id) {
		assertEquals(mApp.getString(id), text(screen, R.id.textViewHint));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
