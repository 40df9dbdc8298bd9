/*
 * Base screen for feature activities: it keeps the application object for subclasses and, through
 * initTitle, fills a shared title bar with text and an icon, keeping the text in mTitle. initTitle
 * must run after the subclass sets a layout that contains textViewTitle and imageViewIcon.
 */
package com.lannelio.wwm5;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class ModeActivity extends Activity {
	protected NotificationApplication mApp ;
	protected String mTitle;
	TextView mTextViewTitle;
	ImageView mImageViewIcon;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NotificationApplication) getApplicationContext();
	}
	
	public void initTitle(int titleId, int iconId) {
		mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
		mTextViewTitle.setText(titleId);
		mTitle = getString(titleId);
		
		mImageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		mImageViewIcon.setImageResource(iconId);
	}
}
