/*
 * Lets the user log in to or out of the account held in an AccountConf, and opens the
 * password-change screen. Each resume calls update, which picks an editable or read-only form
 * depending on whether the stored uid is -1. Login checks the input on the UI thread, shows a
 * progress dialog, and starts LoginTask, which calls AccountFunc.login off the UI thread. Its
 * onPostExecute turns the integer result into a saved account or an alert, then closes the dialog.
 * Logout clears the account to uid -1, saves it and redraws the form.
 */
package com.lannelio.wwm5.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

public class AccountActivity extends ModeActivity implements
		View.OnClickListener {
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	TextView mTextViewHint;
	/**
	 * Account state shared by every branch here; a uid of -1 marks the logged-out state.
	 */
	AccountConf mDoc;

	LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_layout);

		initTitle(R.string.title_activity_account,
				R.drawable.head_icon_reminder);

		findViewById(R.id.buttonAuthorize).setOnClickListener(this);
		findViewById(R.id.buttonExit).setOnClickListener(this);
		findViewById(R.id.buttonChangePassword).setOnClickListener(this);

		mEditTextUserName = (EditText) findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mTextViewHint = (TextView) findViewById(R.id.textViewHint);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// mDoc must be set here because onResume, which always follows onCreate, calls update, and
		// update reads it.
		mDoc = mApp.getAccountConf();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing on every resume keeps the form in step with account data saved while this
		// screen was in the background.
		update();
	}

	public void update() {
		// Any uid other than -1 counts as logged in, including 0 or other negatives if they were
		// ever stored.
		if (mDoc.getUid() != -1) {
			// Logged in: show the account with a masked password, read-only
			mEditTextUserName.setText(mDoc.getUserName());
			mEditTextUserName.setEnabled(false);
			mEditTextPassword.setText("********************");
			mEditTextPassword.setEnabled(false);
			mTextViewHint.setText(R.string.account_already_login);
		} else {
			mEditTextUserName.setText("");
			mEditTextUserName.setEnabled(true);
			mEditTextPassword.setText("");
			mEditTextPassword.setEnabled(true);
			mTextViewHint.setText(R.string.account_already_logout);
		}

	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.buttonAuthorize: {
			login();
			break;
		}
		case R.id.buttonExit: {
			// Logout stores an empty name and password with uid -1, saves at once, and redraws the
			// form as editable.
			mDoc.setUserInfo("", "", -1);
			mDoc.save(mApp);
			update();
			break;
		}
		case R.id.buttonChangePassword: {
			Intent intentChangePassword = new Intent(this,
					AccountChangePasswordActivity.class);
			// The stored user name rides along so the password screen can prefill its name field.
			intentChangePassword.putExtra(
					AccountChangePasswordActivity.ACCOUNT_NAME,
					mDoc.getUserName());
			startActivity(intentChangePassword);
			break;
		}
		}
	}

	private void login() {
		// A second login while one is active is refused, so stored credentials are replaced only
		// after a logout.
		if (mDoc.getUid() != -1) {
			Utils.showAlert(this, R.string.app_name,
					R.string.account_login_already_alert);
		} else {
			String userName = mEditTextUserName.getEditableText().toString();
			String password = mEditTextPassword.getEditableText().toString();

			// Only the user name is trimmed; the password is sent exactly as typed, spaces
			// included.
			userName = userName.trim();
			if (userName.length() == 0) {
				Utils.showAlert(this, R.string.app_name,
						R.string.account_login_emtpy_username);
			} else if (password.length() == 0) {
				Utils.showAlert(this, R.string.app_name,
						R.string.account_login_emtpy_password);
			} else {
				// The dialog stays open until onPostExecute dismisses it, which happens after
				// every outcome.
				Utils.showProgressDialog(R.string.app_name,
						R.string.account_login_processing_label, this, null);
				new LoginTask().execute(userName, password);
			}
		}
	}

	/**
	 * Runs the network login in the background and keeps the name and password in fields so
	 * onPostExecute can store them on success.
	 */
	class LoginTask extends AsyncTask<String, String, Integer> {
		String mUserName;
		String mPassword;

		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			return AccountFunc.login(mUserName, mPassword, mApp);
		}

		protected void onPostExecute(Integer result) {
			// A positive result is used as the uid, so a result of 42 saves the typed name and
			// password with uid 42 and update shows the read-only form; 0, -1 and -2 each pick
			// their own alert, and any other value shows the unknown-failure alert.
			if (result.intValue() > 0) {
				mDoc.setUserInfo(mUserName, mPassword, result.intValue());
				mDoc.save(mApp);
				update();
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_success);
			} else if (result.intValue() == 0) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_check_password);
			} else if (result.intValue() == -1) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_internet);
			} else if (result.intValue() == -2) {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_internal);
			} else {
				Utils.showAlert(AccountActivity.this, R.string.app_name,
						R.string.account_login_fail_unknown);
			}
			Utils.dismissProgressDialog();
		}
	}
}
