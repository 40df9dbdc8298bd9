/*
 * Lets the user change the account password. A background task calls AccountFunc.changePassword
 * with the user name, current password and new password. The form is checked on every keystroke
 * and again when Update is pressed. checkInputRule both returns the string id of the first rule
 * that fails and writes that message, or a success message, into the hint view, so one method
 * drives both the live feedback and the submit gate. The user name can arrive prefilled through
 * the ACCOUNT_NAME extra. On success the account is saved with the new password and the returned
 * uid, and the screen closes.
 */
package com.lannelio.wwm5.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

public class AccountChangePasswordActivity extends ModeActivity implements
		View.OnClickListener {
	TextWatcher mTextWatcher;
	/**
	 * Intent extra key under which AccountActivity passes the current user name.
	 */
	public static String ACCOUNT_NAME = "ACCOUNT_NAME";

	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextPasswordConfirm;
	EditText mEditTextOriginPassword;
	TextView mTextViewHint;
	AccountConf mDoc;

	LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_password_layout);

		initTitle(R.string.title_activity_account_change_password,
				R.drawable.head_icon_reminder);

		Intent intent = getIntent();
		String name = intent.getStringExtra(ACCOUNT_NAME);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEditTextUserName = (EditText) findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mEditTextPasswordConfirm = (EditText) findViewById(R.id.editTextPasswordConfirm);
		mEditTextOriginPassword = (EditText) findViewById(R.id.editTextOriginPassword);
		mTextViewHint = (TextView) findViewById(R.id.textViewHint);
		mDoc = mApp.getAccountConf();

		// A single watcher is attached to all four fields, so any edit reruns the input checks.
		mTextWatcher = new PasswordTextWatcher();
		mEditTextUserName.addTextChangedListener(mTextWatcher);
		mEditTextPassword.addTextChangedListener(mTextWatcher);
		findViewById(R.id.buttonUpdate).setOnClickListener(this);
		mEditTextPasswordConfirm.addTextChangedListener(mTextWatcher);
		mEditTextOriginPassword.addTextChangedListener(mTextWatcher);
		// The watcher is already attached, so this setText fires it and the hint reflects the
		// prefilled name right away.
		if (name != null) {
			mEditTextUserName.setText(name);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.buttonUpdate: {
			changePassword();
			break;
		}
		}
	}

	private void changePassword() {
		// Checked again on submit because the watcher only updates the hint; 0 means every rule
		// passed.
		int info = checkInputRule();
		if (info != 0) {
			Utils.showAlert(this, R.string.app_name, info);
		} else {
			String userName = mEditTextUserName.getEditableText().toString();
			String password = mEditTextPassword.getEditableText().toString();
			String passwordOrigin = mEditTextOriginPassword.getEditableText()
					.toString();

			// The name is trimmed only after the checks, which ran on the untrimmed text.
			userName = userName.trim();

			Utils.showProgressDialog(R.string.app_name,
					R.string.account_register_processing_label, this, null);
			// Order matters: the task reads params[0] as the name, params[1] as the current
			// password and params[2] as the new password.
			new ChangePasswordTask().execute(userName, passwordOrigin, password);
		}
	}

	// Returns 0 if the input is valid, otherwise the id of the hint message
	private int checkInputRule() {
		// Rules are tried in order and the first failure wins. For example, name "a@b" with "abc"
		// in both password fields fails at the minimum-length rule, since 3 < 6; a password of 6
		// to 20 characters that equals its confirmation passes.
		int ret = 0;

		String userName = mEditTextUserName.getEditableText().toString();
		String passwordOrigin = mEditTextOriginPassword.getEditableText()
				.toString();
		String password = mEditTextPassword.getEditableText().toString();
		String passwordConfirm = mEditTextPasswordConfirm.getEditableText()
				.toString();

		if (userName.length() == 0) {
			// An untouched form shows the general rule text instead of an error.
			if (password.length() == 0 && passwordConfirm.length() == 0) {
				ret = R.string.account_register_rule;
			} else {
				ret = R.string.account_login_emtpy_username;
			}
		} else if (userName.indexOf("@") == -1) {
			ret = R.string.account_email_is_needed;
		} else if (password.length() == 0 && passwordConfirm.length() == 0) {
			ret = R.string.account_password_need;
		} else if (password.length() < 6) {
			ret = R.string.account_password_min;
		} else if (password.length() > 20) {
			ret = R.string.account_password_max;
		} else if (password.equals(passwordConfirm) == false) {
			ret = R.string.account_password_not_match;
		}

		// The hint is updated on every call, whether the call comes from the watcher or from the
		// submit path.
		if (ret != 0) {
			mTextViewHint.setText(ret);
		} else {
			mTextViewHint.setText(R.string.account_password_matches);
		}

		return ret;
	}

	class PasswordTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable arg0) {
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		/**
		 * Only this callback does work, so the check sees the text as it is after each change.
		 */
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			checkInputRule();
		}
	}

	/**
	 * Keeps its arguments in fields so onPostExecute can save the new password together with the
	 * returned uid.
	 */
	class ChangePasswordTask extends AsyncTask<String, String, Integer> {
		String mUserName;
		String mPassword;
		String mNewPassword;

		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			mNewPassword = params[2];
			return AccountFunc.changePassword(mUserName, mPassword,
					mNewPassword, mApp);
		}

		protected void onPostExecute(Integer result) {
			// Only a positive result saves and closes the screen; every failure keeps the form
			// open so the user can try again.
			if (result.intValue() > 0) {
				mDoc.setUserInfo(mUserName, mNewPassword, result.intValue());
				mDoc.save(mApp);
				finish();
			} else if (result.intValue() == 0) {
				Utils.showAlert(AccountChangePasswordActivity.this,
						R.string.app_name,
						R.string.account_register_fail_check_username);
			} else if (result.intValue() == -1) {
				Utils.showAlert(AccountChangePasswordActivity.this,
						R.string.app_name,
						R.string.account_register_fail_internet);
			} else if (result.intValue() == -2) {
				Utils.showAlert(AccountChangePasswordActivity.this,
						R.string.app_name,
						R.string.account_register_fail_internal);
			} else {
				Utils.showAlert(AccountChangePasswordActivity.this,
						R.string.app_name,
						R.string.account_register_fail_unknown);
			}
			// Runs after every branch, so the progress dialog opened in changePassword is always
			// closed.
			Utils.dismissProgressDialog();
		}
	}
}
