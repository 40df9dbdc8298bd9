/*
 * Settings screen for the Gmail user name and password. onResume fills both fields from GmailConf;
 * the authorize button writes them back, saves the configuration and closes the screen.
 */
package com.lannelio.wwm5.gmail;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

public class GmailActivity extends ModeActivity implements View.OnClickListener {
	
	EditText mEditTextUserName;
	EditText mEditTextPassword;	
	  /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmail_layout);
        initTitle(R.string.title_activity_gmail,R.drawable.head_icon_gmail);
        mEditTextUserName = (EditText)findViewById(R.id.editTextMailUserName);
        mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
        findViewById(R.id.buttonAuthorize).setOnClickListener(this);
        
    }
    
    @Override
	protected void onResume() {
		super.onResume();
        // Filled in onResume rather than onCreate, so the fields show the current configuration
        // every time the screen returns.
        mEditTextUserName.setText(mApp.getGmailConf().getUserName());
        mEditTextPassword.setText(mApp.getGmailConf().getPassword());
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonAuthorize : {
                String userName = mEditTextUserName.getEditableText().toString();
                String password = mEditTextPassword.getEditableText().toString();
                mApp.getGmailConf().setUserName(userName);
                mApp.getGmailConf().setPassword(password);
                mApp.getGmailConf().save(mApp);
                finish();
            }
        }
        
    }


}
