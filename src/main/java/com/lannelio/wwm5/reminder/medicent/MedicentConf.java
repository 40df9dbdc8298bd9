/*
 * Describes the medication reminder kind: display name, icon, type constant and an explicit intent
 * that opens its list screen. getSummary is not overridden, so the parent's version applies.
 */
package com.lannelio.wwm5.reminder.medicent;

import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderConf;

public class MedicentConf extends ReminderConf {

	public MedicentConf(Context c) {
		super(c);
	}
	
	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_medicent);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_med;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, MedicentActivity.class);
		c.startActivity(intent);
	}

	@Override
	public int getType() {
		return TYPE_MEDICIENT;
	}
}
