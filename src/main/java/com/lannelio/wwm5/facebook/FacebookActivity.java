/*
 * Shows one toggle row per Facebook event type listed in a resource array. Each toggle reflects
 * and updates the shared FacebookConf status for its type and saves the configuration on every
 * change. The screen also hosts the SDK's LoginButton with read permissions, and onActivityResult
 * hands login results back to the active Session so the login can complete.
 */
package com.lannelio.wwm5.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends ModeActivity implements View.OnClickListener {

	/**
	 * The app-wide FacebookConf from mApp, so toggles change the same in-memory state that filters
	 * incoming feed items.
	 */
	FacebookConf mConf; 
	LayoutInflater mInflater;
	ListView mListView;
	
	class ConfAdapter extends ArrayAdapter<Integer>  implements CompoundButton.OnCheckedChangeListener{

		public ConfAdapter(Context context, int textViewResourceId,
				List<Integer> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; everything below rebinds them to the current
			// type.
			View ret = (convertView == null) ? mInflater.inflate(R.layout.facebook_item, parent, false) : convertView;
			Integer item = getItem(position);
			
			TextView tv = (TextView) ret.findViewById(R.id.textViewName);
			tv.setText(mApp.getFacebookConf().getTypeStr(item));
			
			ToggleButton toggle = (ToggleButton) ret
					.findViewById(R.id.toggleButtonStatus);

			// The listener of the row's last bind would take the new state for its own type.
			toggle.setOnCheckedChangeListener(null);
			toggle.setChecked(mConf.getStatus(item));
			// The tag carries the row's type so the one shared listener knows which status to
			// change.
			toggle.setTag(item);
			toggle.setOnCheckedChangeListener(this);
			return ret;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Integer item = (Integer) buttonView.getTag();
			mConf.updateStatus(item, isChecked);
			// Every flip writes the whole status map to preferences.
			mConf.save(mApp);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_layout);
		initTitle(R.string.title_activity_facebook, R.drawable.head_icon_facebook);
		mConf = mApp.getFacebookConf();
		mListView = (ListView) findViewById (R.id.listView);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Type codes come from a resource int array; getTypeStr maps known codes to labels and any
		// other code to the unknown-type text.
		int[] types = getResources().getIntArray(R.array.facebook_type_items);

		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < types.length; i++) {
			list.add(types[i]);
		}
		// The resource id 0 is never used, because getView inflates its own row layout.
		ConfAdapter adapter = new ConfAdapter(this, 0, list);
		mListView.setAdapter(adapter);

		List<String> permissions = Arrays.asList("read_stream", "basic_info", "user_friends");
		LoginButton authButton = (LoginButton) findViewById(R.id.buttonFacebookOath);
		authButton.setReadPermissions(permissions);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the menu stays empty.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Session.onActivityResult lets the SDK finish the login started from the LoginButton; its
		// result is only logged.
		boolean ret = session.onActivityResult(this, requestCode, resultCode,
				data);
		Log.d("DBG", "Facebook session:\t" + ret);
	} 
	
}
