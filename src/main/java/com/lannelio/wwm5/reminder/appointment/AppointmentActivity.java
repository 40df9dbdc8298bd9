/*
 * Specializes the shared reminder list screen for appointments. It sets the title, header icon and
 * add-button label, and its overrides return the appointment settings object and the
 * entry-creation screen class.
 */
package com.lannelio.wwm5.reminder.appointment;

import android.os.Bundle;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class AppointmentActivity extends ReminderActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initTitle(R.string.title_activity_appointment, R.drawable.head_icon_appointment);
		mButtonAdd.setText(R.string.reminder_appointment_add_label);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getAppointmentConf();
	}

	@Override
	protected Class<?> getNewActivity() {
		return NewAppointmentActivity.class;
	}
}
