/*
 * Specializes the shared reminder list screen for water. It sets the title, header icon and
 * add-button label, and its overrides return the water settings object and the water entry screen
 * class.
 */
package com.lannelio.wwm5.reminder.water;

import android.os.Bundle;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class WaterActivity extends ReminderActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initTitle(R.string.title_activity_water, R.drawable.head_icon_water);
		mButtonAdd.setText(R.string.reminder_water_add_label);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getWaterConf();
	}

	@Override
	protected Class<?> getNewActivity() {
		return NewWaterActivity.class;
	}
}
