/*
 * Specializes the shared reminder list screen for exercise. It sets the title, header icon and
 * add-button label, and its overrides return the exercise settings object and the exercise entry
 * screen class.
 */
package com.lannelio.wwm5.reminder.exercise;

import android.os.Bundle;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.ReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class ExerciseActivity extends ReminderActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initTitle(R.string.title_activity_exercise, R.drawable.head_icon_exercise);
		mButtonAdd.setText(R.string.reminder_exercise_add_label);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getExerciseConf();
	}

	@Override
	protected Class<?> getNewActivity() {
		return NewExerciseActivity.class;
	}
}
