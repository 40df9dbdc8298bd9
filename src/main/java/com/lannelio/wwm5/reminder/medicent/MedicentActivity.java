/*
 * Specializes the shared reminder list screen for medication entries. It sets the title, header
 * icon and add-button label, and its overrides return the matching settings object and entry
 * screen class.
 */
package com.lannelio.wwm5.reminder.medicent;

import android.os.Bundle;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class MedicentActivity extends ReminderActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle(R.string.title_activity_medicent, R.drawable.head_icon_med);
		mButtonAdd.setText(R.string.reminder_medicent_add_label);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getMedicentConf();
	}

	@Override
	protected Class<?> getNewActivity() {
		return NewMedicentActivity.class;
	}
}
