/*
 * Lets the user create or edit one mail account entry, and saves it only after a connection check
 * succeeds. onCreate reads the IDX extra: a negative value means a new entry and hides the delete
 * button, while any other value loads that entry from the app's mail configuration into mMailInfo.
 * onResume calls update, which copies mMailInfo into the fields and marks the chosen type. Tapping
 * POP3 or IMAP switches mType and may swap the port. Saving builds a new MailInfo from the fields
 * and runs MailFunc.checkMail off the UI thread; a result of 1 adds or replaces the entry, saves
 * the configuration and closes the screen.
 */
package com.lannelio.wwm5.mail;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

public class NewMailActivity extends ModeActivity implements View.OnClickListener {

	public static final String IDX = "IDX";

	EditText mEditTextMailName;
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextHost;
	EditText mEditTextPort;

	TextView mTextViewPop;
	TextView mTextViewImap;

	/**
	 * Position in the configuration's mail list, or -1 when creating. It also decides whether a
	 * successful save adds a new entry or replaces this index.
	 */
	int mIdx = -1;
	MailInfo mMailInfo = null;

	/**
	 * Starts as POP3 and is taken from the loaded entry when editing. saveMailInfo stores this
	 * value, not the type held by the old mMailInfo.
	 */
	int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_mail_layout);

		mIdx = getIntent().getIntExtra(IDX, -1);

		mType = MailInfo.MAIL_TYPE_POP3;

		TextView txtTitle = (TextView) findViewById(R.id.includeTitle);
		Button delBtn = (Button) findViewById(R.id.buttonDel);

		if (mIdx < 0) {
			delBtn.setVisibility(View.GONE);
			txtTitle.setText(R.string.title_activity_new_mail);

		} else {
			delBtn.setVisibility(View.VISIBLE);
			// The object read here from the configuration list is the one later handed to
			// deleteMailInfo.
			mMailInfo = mApp.getMailConf().getMailInf().get(mIdx);
			txtTitle.setText(R.string.title_activity_modify_mail);

		}

		if (mMailInfo != null) {
			mType = mMailInfo.getType();
		}

		mEditTextMailName = (EditText) findViewById(R.id.editTextMailName);
		mEditTextUserName = (EditText) findViewById(R.id.editTextMailUserName);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mEditTextHost = (EditText) findViewById(R.id.editTextHost);
		mEditTextPort = (EditText) findViewById(R.id.editTextPort);

		mTextViewPop = (TextView) findViewById(R.id.textViewPop3);
		mTextViewImap = (TextView) findViewById(R.id.textViewImap);

		findViewById(R.id.buttonSave).setOnClickListener(this);
		delBtn.setOnClickListener(this);

		mTextViewPop.setOnClickListener(this);
		mTextViewImap.setOnClickListener(this);

		// Loaded before onResume runs update, which assigns these drawables to the type labels.
		mUnselected = getResources().getDrawable(R.drawable.radio_off);
		mSelected = getResources().getDrawable(R.drawable.radio_on);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

	Drawable mUnselected;
	Drawable mSelected;

	/**
	 * Does nothing for a new entry, so the fields and type markers keep their layout defaults. It
	 * runs on every resume, so text typed since the last load is replaced by mMailInfo's values.
	 */
	private void update() {

		if (mMailInfo != null) {

			mEditTextUserName.setText(mMailInfo.getUserName());
			mEditTextMailName.setText(mMailInfo.getMailName());
			mEditTextPassword.setText(mMailInfo.getPassword());
			mEditTextHost.setText(mMailInfo.getHost());
			mEditTextPort.setText("" + mMailInfo.getPort());

			if (mMailInfo.getType() == MailInfo.MAIL_TYPE_IMAP) {
				// selected
				mTextViewImap.setCompoundDrawablesWithIntrinsicBounds(null,
						null, mSelected, null);
				mTextViewPop.setCompoundDrawablesWithIntrinsicBounds(null, null,
						mUnselected, null);

			} else {
				// selected
				mTextViewImap.setCompoundDrawablesWithIntrinsicBounds(null,
						null, mUnselected, null);
				mTextViewPop.setCompoundDrawablesWithIntrinsicBounds(null, null,
						mSelected, null);

			}

		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.textViewPop3:
		case R.id.textViewImap:
			updateMailType(id);
			break;

		case R.id.buttonSave:
			saveMailInfo();
			break;

		case R.id.buttonDel:
			deleteMailInfo();
			break;
		default:
			break;
		}
	}

	private void updateMailType(int id) {
		switch (id) {
		case R.id.textViewPop3:
			mType = MailInfo.MAIL_TYPE_POP3;
			break;
		case R.id.textViewImap:
			mType = MailInfo.MAIL_TYPE_IMAP;
			break;
		default:
			break;
		}

		// -1 stands for an empty or non-numeric port. For example, switching to IMAP with port 110
		// or a blank field sets 143, while a custom port such as 993 is left as typed. The POP3
		// branch does the same from 143 to 110.
		int port = -1;
		try {
			String portS = mEditTextPort.getEditableText().toString();
			port = Integer.parseInt(portS);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (mType == MailInfo.MAIL_TYPE_IMAP) {

			// selected
			mTextViewImap.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mSelected, null);
			mTextViewPop.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mUnselected, null);

			if (port == 110 || port == -1) {
				mEditTextPort.setText("143");
			}
		} else {
			// selected
			mTextViewImap.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mUnselected, null);
			mTextViewPop.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mSelected, null);

			if (port == 143 || port == -1) {
				mEditTextPort.setText("110");
			}

		}

	}

	private void deleteMailInfo() {
		// The delete button is only visible when mIdx is not negative, so mMailInfo was loaded in
		// onCreate.
		mApp.getMailConf().deleteMailInfo(mMailInfo);
		mApp.getMailConf().save(mApp);
		finish();
	}

	private void saveMailInfo() {
		AsyncTask<String, String, Integer> checkTask = new AsyncTask<String, String, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				// Reads mMailInfo when the task runs, so saveMailInfo assigns it before calling
				// execute.
				return MailFunc.checkMail(mMailInfo);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Closes the progress dialog that saveMailInfo opened just before execute.
				Utils.dismissProgressDialog();

				// Results 1, 0 and -1 are handled. Any other value closes the dialog and leaves
				// the screen open with no message.
				if (result == 1) {
					if (mIdx < 0) {
						// A new entry is appended. When editing, the entry at mIdx is replaced by
						// the checked object.
						mApp.getMailConf().addMailConf(mMailInfo);
					} else {
						mApp.getMailConf().setMailConf(mIdx, mMailInfo);
					}
					mApp.getMailConf().save(mApp);

					finish();

				} else if (result == 0) {
					Utils.showAlert(NewMailActivity.this, R.string.app_name,
							R.string.mail_setup_wrong_alert);
				} else if (result == -1) {
					Utils.showAlert(NewMailActivity.this, R.string.app_name,
							R.string.internet_connection_failed_alert);
				}

			}

		};

		String mailName = mEditTextMailName.getEditableText().toString();
		String userName = mEditTextUserName.getEditableText().toString();
		String password = mEditTextPassword.getEditableText().toString();
		String host = mEditTextHost.getEditableText().toString();
		String port = mEditTextPort.getEditableText().toString();
		// An empty port falls back to 110 whatever the selected type. Text that is not an integer
		// shows the setup alert and keeps the screen open.
		if (port == null || port.length() == 0) {
			port = "110";
		}
		int portNumber;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			Utils.showAlert(this, R.string.app_name, R.string.mail_setup_wrong_alert);
			return;
		}

		// Replacing mMailInfo here also changes what update shows on a later resume, even if the
		// check fails.
		mMailInfo = new MailInfo(mailName, userName, password, host,
				portNumber, mType);

		Utils.showProgressDialog(R.string.app_name,
				R.string.checking_mail_text, NewMailActivity.this, null);

		checkTask.execute("");

	}
}
