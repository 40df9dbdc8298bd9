/*
 * Describes the appointment reminder kind: a fixed icon, a display name read from the appointment
 * title string, an empty summary, its type constant, and an explicit intent that opens the
 * appointment list screen from the given context.
 */
package com.lannelio.wwm5.reminder.appointment;

import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderConf;

public class AppointmentConf extends ReminderConf {

	public AppointmentConf(Context c) {
		super(c);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_appointment;
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_appointment);
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, AppointmentActivity.class);
		c.startActivity(intent);
	}

	@Override
	public int getType() {
		return TYPE_APPOINTMENT;
	}

}
