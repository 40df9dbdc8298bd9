/*
 * Lets the user choose which bonded Bluetooth device the SMS service should use, or turn that link
 * off. Each resume rebuilds the list from the adapter's bonded devices, checks the row whose
 * address matches the stored configuration, and appends a close entry. A tap stores the chosen
 * address, restarts or stops the server through BtSmsService, saves the configuration and closes
 * the screen. A header view sits above the rows, so each list position is one more than its index
 * in mDevices.
 */
package com.lannelio.wwm5.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.utils.RadioArray;
import com.common.utils.Utils;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.sms.BtSmsService;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class BluetoothActivity extends ModeActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView mListView;
	private static final Handler mHandler = new Handler();
	/**
	 * Index of the checked row handed to RadioArray. It is first read from the calendar
	 * configuration, then replaced in onResume with the matching device index, or -1 when no
	 * device matches.
	 */
	int mType = 2;
	/**
	 * Row order for the list below the header; onItemClick looks devices up in it by index.
	 */
	List<BluetoothDevice> mDevices = new Vector<BluetoothDevice>();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = mApp.getCalendarConf().getType();
		setContentView(R.layout.bluetooth_layout);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);

		initTitle(R.string.title_bluetooth_set, R.drawable.head_icon_bluetooth);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TextView headView = (TextView) inflater.inflate(R.layout.info_layout,
				mListView, false);
		headView.setText(R.string.bluetooth_info_label);
		// The header is added here, before onResume sets the adapter, which older ListView
		// versions require.
		mListView.addHeaderView(headView);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Without an adapter, or with Bluetooth off, there is nothing to list, so the screen
		// closes when the alert's OK is pressed.
		Message close = Message.obtain(new Handler(), new Runnable() {
			public void run() {
				finish();
			}
		});
		if (bluetoothAdapter == null) {
			Utils.showAlert(BluetoothActivity.this, R.string.app_name,
					R.string.turn_on_bluetooth, close);
		} else if (!bluetoothAdapter.isEnabled()) {
			Utils.showAlert(BluetoothActivity.this, R.string.app_name,
					R.string.turn_on_bluetooth, close);
		} else {
			Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
			// Copying the set into a Vector fixes an index order that the item array and
			// onItemClick both use.
			mDevices = new Vector<BluetoothDevice>(devices);
			// One extra slot holds the close entry at the end; for example, three bonded devices
			// give four items, with close at index 3.
			String[] items = new String[mDevices.size() + 1];
			int i = 0;
			// Stays -1 when the stored address matches no bonded device, so no row is checked.
			mType = -1;
			String addr = mApp.getBluetoothConf().getBluetoothAddress();
			for (BluetoothDevice dev : mDevices) {
				if (dev.getAddress().equals(addr)) {
					mType = i;
				}
				items[i++] = dev.getName();
			}
			items[i++] = getString(R.string.close_spp_connectin);
			RadioArray adapter = new RadioArray(BluetoothActivity.this, mType,
					R.layout.select_item, items);
			mListView.setAdapter(adapter);
			// The +1 skips the header; with mType at -1 this selects position 0, the header
			// itself.
			mListView.setSelection(mType + 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_sms_manager: {
			BtSmsService.restartSppServer(this);
			finish();
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header view
		int i = position - 1;
		if (i < 0) {
			return;
		}
		// Any index past the last device, here exactly mDevices.size(), is the close entry.
		if (i < mDevices.size()) {
			BluetoothDevice device = mDevices.get(i);
			mApp.getBluetoothConf().setBluetoothAddress(device.getAddress(),
					device.getName());
			BtSmsService.restartSppServer(mApp);
			mApp.getBluetoothConf().save(mApp);
		} else {

			// A null address makes BluetoothConf.isStatusOn false and its summary the not-ready
			// text.
			mApp.getBluetoothConf().setBluetoothAddress(null, "");
			BtSmsService.stopSppServer(mApp);
			mApp.getBluetoothConf().save(mApp);
		}
		finish();
	}
}
