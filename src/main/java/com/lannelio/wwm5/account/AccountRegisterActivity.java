/*
 * Collects a user name, a password and a confirmation, and re-validates on every keystroke to
 * update the hint. The register button runs AccountFunc.signup in a background task behind a
 * progress dialog. The result code selects an alert, or, for a Uid above 0, stores the credentials
 * in the application's AccountConf and closes the screen. mApp and initTitle come from
 * ModeActivity.
 */
package com.lannelio.wwm5.account;

import android.content.Context;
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

/**
 * Registration screen; finishes once the account has been created.
 */
public class AccountRegisterActivity extends ModeActivity implements View.OnClickListener {

	TextView mTextViewHint;
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextPasswordConfirm;
	LayoutInflater mInflater;
	TextWatcher mTextWatcher;
	/**
	 * The application's AccountConf, fetched once in onCreate and written only when signup returns
	 * a Uid.
	 */
	AccountConf mDoc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_layout);
		super.initTitle(R.string.title_activity_account_register,R.drawable.head_icon_reminder);
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEditTextUserName = (EditText) findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mEditTextPasswordConfirm = (EditText) findViewById(R.id.editTextPasswordConfirm);
		mTextViewHint = (TextView) findViewById(R.id.textViewHint);
		mDoc = mApp.getAccountConf();
		
		mTextWatcher = new PasswordTextWatcher();
		mEditTextUserName.addTextChangedListener(mTextWatcher);
		mEditTextPassword.addTextChangedListener(mTextWatcher);
		mEditTextPasswordConfirm.addTextChangedListener(mTextWatcher);
		findViewById(R.id.buttonRegister).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonRegister:
			signup();
			break;
		}
	}
	
	/**
	 * Only input that passes checkInputRule reaches the network. The name is trimmed after
	 * validation, so surrounding spaces do not affect the checks but are not sent.
	 */
	private void signup() {
		int info = checkInputRule();
		if (info != 0) {
			Utils.showAlert(this, R.string.app_name, info);
		} else {
			String userName = mEditTextUserName.getEditableText().toString();
			String password = mEditTextPassword.getEditableText().toString();
			userName=userName.trim();
			Utils.showProgressDialog(R.string.app_name, R.string.account_register_processing_label, this, null);
			new SignupTask().execute(userName, password);
		}
	}
	
	/**
	 * If there is something wrong with input rule, a correspond id will be returned, 
	 * other wise, return 0 and hint textView will changes to "Password matches"
	 * @return 0 or correspond string(message) id 
	 */
	private int checkInputRule() {
		int ret = 0;
		String userName = mEditTextUserName.getEditableText().toString();
		String password = mEditTextPassword.getEditableText().toString();
		String passwordConfirm = mEditTextPasswordConfirm.getEditableText().toString();
			// The checks run in a fixed order and the first failure wins: empty name, missing @,
			// both passwords empty, length under 6, length over 20, then mismatch. For example,
			// a@b with password abc gives account_password_min even if the confirmation differs.
			if (userName.length() == 0) {
				// When every field is empty, the general rule text is shown rather than the
				// empty-name message.
				if (password.length() == 0 && passwordConfirm.length() == 0) {
					ret = R.string.account_register_rule;
				} else {
					ret = R.string.account_login_emtpy_username;		
				}
			} else if (userName.indexOf("@")==-1){
				ret = R.string.account_email_is_needed;
			} else {
				if (password.length() == 0 && passwordConfirm.length() == 0) {
					ret = R.string.account_password_need;
				} else if (password.length() < 6) {
					ret = R.string.account_password_min;
				} else if (password.length() > 20) {
					ret = R.string.account_password_max;
				} else if (!password.equals(passwordConfirm)) {
					ret = R.string.account_password_not_match;
				}
			}
    	
    	if (ret != 0) {
			mTextViewHint.setText(ret);
    	} else {
			mTextViewHint.setText(R.string.account_password_matches);
    	}
    	return ret;
	}
	
	
	/**
	 * Attached to all three fields, so editing any of them re-runs the full check and refreshes
	 * the hint.
	 */
	class PasswordTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			checkInputRule();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
		
	}	

	/**
	 * As an inner class, it reads mApp and mDoc from the activity and can finish it.
	 */
	class SignupTask extends AsyncTask<String, String, Integer> {
		String mUserName;
		String mPassword;
		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			return AccountFunc.signup(mUserName, mPassword, mApp);		
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The codes follow AccountFunc.signup: above 0 is the new Uid, 0 is a server refusal,
			// -1 is any other exception and -2 is an unusable reply. Any other value gets the
			// unknown message.
			if (result > 0) {
				mDoc.setUserInfo(mUserName, mPassword, result);
				mDoc.save(mApp);
				finish();
			} else if (result == 0) {
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_check_username);
			} else if (result == -1) {
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_internet);
			} else if (result == -2) {
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_internal);
			} else {
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_unknown);
			}
			// Runs after every branch, including the one that calls finish.
			Utils.dismissProgressDialog();
		}
		
	}
}
