/*
 * Describes the exercise reminder kind: display name, running icon, type constant and an explicit
 * intent to the exercise list screen. getSummary is not overridden, so the parent's version
 * applies.
 */
package com.lannelio.wwm5.reminder.exercise;

import android.content.Context;
import android.content.Intent;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderConf;

public class ExerciseConf extends ReminderConf {

	public ExerciseConf(Context c) {
		super(c);
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.title_activity_exercise);
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_run;
	}

	@Override
	public void startActivity(Context c) {
		Intent intent = new Intent(c, ExerciseActivity.class);
		c.startActivity(intent);
	}

	@Override
	public int getType() {
		return TYPE_EXERCISES;
	}

}
