/*
 * Shows the Twitter settings screen: a button that starts or reports OAuth authorisation, and a
 * list with one on/off toggle per message type that writes straight into the app's shared
 * TwitterConf and saves it. Authorisation runs in order: onClick asks the client to open the
 * browser and sets a flag, the browser's callback arrives through onNewIntent where the verifier
 * is exchanged, and the next onResume resets the client, logs it in again from the stored token
 * and relabels the button.
 */
package com.lannelio.wwm5.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.twitter.TwitterFunc.TwitterType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TwitterActivity extends ModeActivity implements OnClickListener {
	TwitterConf mConf;
	Button mTwitterButton;
	ListView mListView;
	LayoutInflater mInflater;
	/**
	 * Set only after doOauth has opened the browser, so onResume resets the client once per
	 * attempt rather than on every resume.
	 */
	private boolean mIsTwitterAuthStarted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_layout);	
		this.initTitle(R.string.title_activity_twitter, R.drawable.head_icon_twitter);
		mConf = mApp.getTwitterConf();
		mTwitterButton = (Button)findViewById(R.id.buttonAuthorize);
		mListView = (ListView)findViewById(R.id.listView);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Fixed row order; each row's state is read from mConf, where a type never switched counts
		// as on.
		List<TwitterType> typesList = new ArrayList<TwitterFunc.TwitterType>();
		typesList.add(TwitterType.RETWEETS_OF_ME);
		typesList.add(TwitterType.HOME_TIME_LINE);
		typesList.add(TwitterType.MENTION);
		typesList.add(TwitterType.DIRECT_MESSAGE);
		ConfAdapter adapter = new ConfAdapter(this, 0, typesList);
		mListView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.twitter, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mIsTwitterAuthStarted) {
			mApp.getTwitterConf().getTwitter().reset();
			mIsTwitterAuthStarted = false;
		}
		// Once authorised (the reset client logs in again with the stored token), the listener is
		// removed so the button becomes a label only; otherwise tapping it starts the OAuth flow.
		if (mApp.getTwitterConf().loginTwitter()) {
			mTwitterButton.setText(R.string.twitter_authorized);
			mTwitterButton.setOnClickListener(null);
		} else {
			mTwitterButton.setText(R.string.twitter_authorize);
			mTwitterButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonAuthorize:
			// doOauth returns false only when the request token could not be fetched; on success
			// the flag tells onResume to refresh the client when the user comes back.
			if (!mApp.getTwitterConf().getTwitter().doOauth(this)) {
				Utils.showAlert(this, R.string.app_name, R.string.twitter_auth_failed_alert);
			} else {
				mIsTwitterAuthStarted = true;
			}
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The data should be the callback URI carrying oauth_verifier; onAuthResult returns false
		// for null or any URI not starting with the callback prefix.
		Uri uri = intent.getData();
		Log.d("DBG", "OAR_ONI");
		if (mApp.getTwitterConf().getTwitter().onAuthResult(this, uri)) {
			Log.d("DBG", "OAR_ONI_GETNEW");
			mApp.getTwitterConf().getTwitter().getTwitterMsg(new Date());
		} else {
			Utils.showAlert(this, R.string.app_name, R.string.twitter_auth_failed_alert);
		}
	}
	/**
	 * Binds each TwitterType to a row with its label and toggle, and is the one listener for every
	 * toggle; the type travels on the toggle's tag.
	 */
	class ConfAdapter extends ArrayAdapter<TwitterType> implements OnCheckedChangeListener {

		public ConfAdapter(Context context, int textViewResourceId,
				List<TwitterType> objects) {
			// The resource id is not used for views, since getView inflates its own rows.
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if (convertView == null) {
				ret = mInflater.inflate(R.layout.facebook_item, parent, false);
			}
			TwitterType item = getItem(position);
			TextView title = (TextView)ret.findViewById(R.id.textViewName);
			title.setText(TwitterFunc.getTwitterTypeString(item, TwitterActivity.this));
			ToggleButton toggler = (ToggleButton)ret.findViewById(R.id.toggleButtonStatus);
			// The listener of the row's last bind would take the new state for its own type.
			toggler.setOnCheckedChangeListener(null);
			toggler.setChecked(mConf.getStatus(item));
			toggler.setTag(item);
			toggler.setOnCheckedChangeListener(this);
			return ret;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reads the type from the tag set in getView, stores 1 or 0 for it and saves the whole
			// configuration, tokens and last time included.
			TwitterType item = (TwitterType) buttonView.getTag();
			mConf.updateStatus(item, isChecked);
			mConf.save(mApp);
		}
	}
}
