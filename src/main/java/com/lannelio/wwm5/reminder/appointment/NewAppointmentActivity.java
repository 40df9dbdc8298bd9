/*
 * Entry-creation screen for appointments: after the shared setup, it relabels the two memo fields
 * as address and memo, and its override returns the appointment settings object.
 */
package com.lannelio.wwm5.reminder.appointment;

import android.os.Bundle;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.NewReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class NewAppointmentActivity extends NewReminderActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewMemo1.setText(R.string.reminder_address_label);
		mTextViewMemo2.setText(R.string.reminder_memo_label);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getAppointmentConf();
	}
}
