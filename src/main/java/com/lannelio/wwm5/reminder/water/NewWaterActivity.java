/*
 * Entry screen for water reminders: the first memo field gets the water label, and the second
 * memo's label and input are both hidden with GONE so they take no space.
 */
package com.lannelio.wwm5.reminder.water;

import android.os.Bundle;
import android.view.View;

import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.NewReminderActivity;
import com.lannelio.wwm5.reminder.ReminderConf;

public class NewWaterActivity extends NewReminderActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextViewMemo1.setText(R.string.reminder_water_memo);
		mTextViewMemo2.setVisibility(View.GONE);
		mEditTextMemo2.setVisibility(View.GONE);
	}

	@Override
	protected ReminderConf getConf() {
		return mApp.getWaterConf();
	}
}
