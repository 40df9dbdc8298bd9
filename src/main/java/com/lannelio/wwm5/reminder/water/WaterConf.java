/*
 * Describes the water reminder kind: display name, drink icon, type constant and an explicit
 * intent to the water list screen. getSummary is not overridden, so the parent's version applies.
 */
package com.lannelio.wwm5.reminder.water;

import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderConf;

public class WaterConf extends ReminderConf {

	public WaterConf(Context c) {
		super(c);
	}
	
	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_water);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_drink;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, WaterActivity.class);
		c.startActivity(intent);
	}

	@Override
	public int getType() {
		return TYPE_WATER;
	}
}
