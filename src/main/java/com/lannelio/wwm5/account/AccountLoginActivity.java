/*
 * Decides at startup whether this screen is needed. With no stored name and Uid -1 it shows a form
 * asking for an e-mail address; otherwise it opens MainActivity straight away. Submitting a valid
 * address saves it and hands it to AccountFunc.startLogin, which registers or logs in in the
 * background while MainActivity opens. The text watcher shows gray live hints, and onClick repeats
 * the same checks with toasts.
 */
package com.lannelio.wwm5.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelio.wwm5.MainActivity;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;

public class AccountLoginActivity extends Activity implements View.OnClickListener {

	NotificationApplication mApp;
	LayoutInflater mInflater;
	UserNameTextWatcher mDialogListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_dialog);
		mDialogListener = new UserNameTextWatcher();
		mApp = (NotificationApplication)getApplicationContext();		
		String userName = mApp.getAccountConf().getUserName();
		// Uid -1 marks an account without a server Uid; a stored name in that state starts the
		// background login again instead of showing the form.
		if (userName == null && mApp.getAccountConf().getUid() == -1) {		
			EditText t = (EditText) findViewById(R.id.editTextUserName);
			t.addTextChangedListener(mDialogListener);
			findViewById(R.id.buttonLogin).setOnClickListener(this);
		} else if (userName != null && mApp.getAccountConf().getUid() == -1) { 
			// login and go to MainActivity
			AccountFunc.startLogin(mApp);
			Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
		} else {
			// go to mainActivity
			Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
		}
	}

	@Override
	public void onClick(View view) {
		EditText t = (EditText) findViewById(R.id.editTextUserName);
		TextView hint = (TextView) findViewById(R.id.textViewHint);
		String userName = t.getText().toString();
		hint.setTextColor(getResources().getColor(R.color.red));
		// These are the same checks the watcher runs, but a failure here turns the hint red and
		// shows a toast instead of opening MainActivity.
		if (userName.length()==0) {
			Toast.makeText(this, R.string.account_username_create_hint, Toast.LENGTH_SHORT).show();
		} else if (userName.indexOf("@")==-1) {
			Toast.makeText(this, R.string.account_email_is_needed, Toast.LENGTH_SHORT).show();
		} else {
			hint.setText(" ");
			// The address is stored as both the user name and the password, with Uid -1 until the
			// background task saves the server's Uid.
			mApp.getAccountConf().setUserInfo(userName, userName, -1);
			mApp.getAccountConf().save(mApp);
			AccountFunc.startLogin(mApp);
			Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            this.finish();
		}
	}
	
	class UserNameTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			EditText t = (EditText) findViewById(R.id.editTextUserName);
			TextView hint = (TextView) findViewById(R.id.textViewHint);
			hint.setTextColor(getResources().getColor(R.color.gray));
			String userName = t.getText().toString();
			if (userName.length()==0) {
				hint.setText(R.string.account_username_create_hint);
			} else if (userName.indexOf("@")==-1) {
				hint.setText(R.string.account_email_is_needed);
			} else {
				hint.setText(" ");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	}
}
