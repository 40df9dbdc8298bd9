/*
 * Lets the user pick one reminder-advance option from a single-choice list and stores it in the
 * calendar settings. The list is built from the reminder_type string array, with the current
 * choice taken from the settings when the screen is created. Tapping an item saves the choice and
 * closes the screen. On a device without a Bluetooth adapter, the screen closes at once.
 */
package com.lannelio.wwm5.sms;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.common.utils.RadioArray;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

public class BtSmsMainActivity extends ModeActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final Handler mHandler = new Handler();
	private ListView mListView;
	private BluetoothAdapter mBtAdapter;
	int mType = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, finish() is called and every later setup step in this method is
		// skipped.
		if (mBtAdapter == null) {
			finish();
		} else {
			mType = mApp.getCalendarConf().getType();
			
			setContentView(R.layout.sms_manager_rel);
			mListView = (ListView)findViewById(R.id.listView);
			mListView.setOnItemClickListener(this);
			
			String[] rTypes = getResources().getStringArray(R.array.reminder_type);
			RadioArray adapter = new RadioArray(this, mType, R.layout.select_item, rTypes);
			mListView.setAdapter(adapter);
			initTitle(R.string.calender_activity_title, R.drawable.head_icon_reminder);
			
			// The three buttons are wired only when the layout contains the start button. onClick
			// acts on the start button alone; the other two fall through to the default branch.
			if (findViewById(R.id.start_sms_manager) != null) {
				findViewById(R.id.start_sms_manager).setOnClickListener(this);
				findViewById(R.id.stop_sms_manager).setOnClickListener(this);
				findViewById(R.id.locatl_test).setOnClickListener(this);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Brings the saved choice into view each time the screen returns to the foreground.
		mListView.setSelection(mType);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.start_sms_manager:
			// Restarts the Bluetooth serial server, then leaves the screen.
			BtSmsService.restartSppServer(this);
			this.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is stored directly as the type, so the order of the reminder_type array
		// defines the saved values.
		mType = position;
		
		mApp.getCalendarConf().setType(mType);
		mApp.getCalendarConf().save(mApp);
		
		this.finish();
	}
}
