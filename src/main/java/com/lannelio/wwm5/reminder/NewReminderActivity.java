/*
 * Abstract screen for creating or editing a reminder. Subclasses supply the ReminderConf store
 * through getConf, and that store's type is recorded in each saved entry. onCreate reads the IDX
 * and TITLE extras and, when IDX is not negative, loads that reminder and seeds the date and time
 * parts from its time. The date, time and repeat pickers update mYear through mMinute and mType.
 * Saving checks these values, builds the timestamp and an iCalendar RRULE from mType, and stores
 * the reminder under a new or existing id. A one-off reminder in the past is refused, but a
 * repeating one is saved.
 */
package com.lannelio.wwm5.reminder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.common.utils.RadioArray;
import com.common.utils.Utils;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.lannelio.wwm5.ModeActivity;
import com.lannelio.wwm5.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class NewReminderActivity extends ModeActivity implements
		View.OnClickListener {

	public static final String IDX = "IDX";
	public static final String TITLE = "TITLE";

	EditText mEditTextTitle;
	EditText mEditTextMemo1;
	protected EditText mEditTextMemo2;

	Button mButtonDate;
	Button mButtonTime;

	int mIdx = -1;

	String[] mRepeatTypes;

	Button mButtonRepeat;

	ReminderInfo mReminderInfo = null;

	/**
	 * Each part stays -1 until a picker sets it or an existing reminder is loaded, and
	 * saveReminderInfo refuses to save while any is -1. mMonth is zero-based, as in Calendar.
	 */
	int mYear = -1;
	int mMonth = -1;
	int mDate = -1;
	int mHour = -1;
	int mMinute = -1;

	/**
	 * Index into mRepeatTypes: 0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly. update and
	 * saveReminderInfo use this same mapping.
	 */
	int mType = 0;

	protected TextView mTextViewTitle;
	protected TextView mTextViewMemo1;
	protected TextView mTextViewMemo2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_reminder_layout);

		Intent intent = getIntent();
		mIdx = intent.getIntExtra(IDX, -1);

		String title = intent.getStringExtra(TITLE);

		Button delBtn = (Button) findViewById(R.id.buttonDel);

		Button saveBtn = (Button) findViewById(R.id.buttonSave);

		TextView txtTitle = (TextView) findViewById(R.id.textViewTitle);

		if (mIdx < 0) {
			String titleFormat = getString(R.string.title_activity_new_reminder);
			// The TITLE extra is inserted into the heading's format string resource.
			title = String.format(titleFormat, title);

			delBtn.setVisibility(View.GONE);

		} else {
			// Seeding the parts from the stored time lets an edited reminder be saved without
			// opening the pickers again.
			mReminderInfo = getConf().getReminderInfo().get(mIdx);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mReminderInfo.getTime());

			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mDate = cal.get(Calendar.DATE);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMinute = cal.get(Calendar.MINUTE);

			String titleFormat = getString(R.string.title_activity_modify_reminder);
			title = String.format(titleFormat, title);
			delBtn.setVisibility(View.VISIBLE);

		}

		txtTitle.setText(title);
		mEditTextTitle = (EditText) findViewById(R.id.editTextMailName);
		mEditTextMemo1 = (EditText) findViewById(R.id.editTextMemo1);
		mEditTextMemo2 = (EditText) findViewById(R.id.editTextMemo2);

		mButtonDate = (Button) findViewById(R.id.buttonDate);
		mButtonTime = (Button) findViewById(R.id.buttonTime);

		mButtonRepeat = (Button) findViewById(R.id.spinnerType);

		mTextViewTitle = (TextView) findViewById(R.id.textViewReminderTitle);
		mTextViewMemo1 = (TextView) findViewById(R.id.textViewMemo1);
		mTextViewMemo2 = (TextView) findViewById(R.id.textViewMemo2);

		mButtonDate.setOnClickListener(this);
		mButtonTime.setOnClickListener(this);
		delBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);

		mButtonRepeat.setOnClickListener(this);

		// Loaded before onResume's update indexes it with mType.
		mRepeatTypes = getResources().getStringArray(R.array.repeat_type);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		update();
	}

	/**
	 * Refreshes the screen from mReminderInfo on every resume. For a new reminder only the button
	 * prompts are set and mType is left alone, so a repeat choice made in the dialog survives a
	 * resume.
	 */
	private void update() {

		if (mReminderInfo != null) {

			mEditTextTitle.setText(mReminderInfo.getTitle());
			mEditTextMemo1.setText(mReminderInfo.getMemo1());
			mEditTextMemo2.setText(mReminderInfo.getMemo2());

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mReminderInfo.getTime());

			String dateStr = Utils.parseDateForServer(cal.getTime());

			String weekStr = getWeekStr(cal);

			dateStr += " " + weekStr;

			mButtonDate.setText(dateStr);

			// Shows the stored seconds. Saved reminders always have 0 seconds, so 18:00 is shown
			// as 18:00:00.
			String timeStr = "%02d:%02d:%02d";

			timeStr = String.format(timeStr, cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

			mButtonTime.setText(timeStr);

			String repeat = mReminderInfo.getRepeat();

			// The stored RRULE text is parsed and its frequency mapped to mType. A null rule,
			// another frequency or text that fails to parse all give 0.
			if (repeat == null) {
				mType = 0;

			} else {
				try {
					RRule rrule = new RRule(repeat);
					Frequency freq = rrule.getFreq();

					if (Frequency.DAILY == freq) {
						mType = 1;
					} else if (Frequency.WEEKLY == freq) {
						mType = 2;
					} else if (Frequency.MONTHLY == freq) {
						mType = 3;
					} else if (Frequency.YEARLY == freq) {
						mType = 4;
					} else {
						mType = 0;
					}

				} catch (ParseException e) {
					e.printStackTrace();
					mType = 0;
				}
			}

		} else {
			mButtonDate.setText(R.string.click_set_date);
			mButtonTime.setText(R.string.click_set_time);
		}

		mButtonRepeat.setText(mRepeatTypes[mType]);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.buttonSave:
			saveReminderInfo();
			break;
		case R.id.buttonDel:
			deleteReminder();
			break;
		case R.id.buttonDate:
			startDate();
			break;
		case R.id.buttonTime:
			startTime();
			break;
		case R.id.spinnerType:
			showRepeatType();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showRepeatType() {
		// The dialog opens with the current mType checked. The tapped row index becomes mType
		// directly, so the order of R.array.repeat_type must follow the 0–4 mapping.
		RadioArray adapter = new RadioArray(this, mType,
				R.layout.reminder_repeat_item, mRepeatTypes);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mType = which;
				mButtonRepeat.setText(mRepeatTypes[mType]);
				dialog.dismiss();
			}
		};
		builder.setSingleChoiceItems(adapter, mType, listener);
		builder.create().show();
	}

	private void deleteReminder() {
		// The delete button is only shown when editing, so mReminderInfo is set here.
		getConf().delete(mReminderInfo);
		getConf().save(this);
		finish();

	}

	private void startDate() {
		// The picker opens on the stored date when editing and on today otherwise. mYear, mMonth
		// and mDate change only when the user confirms a date.
		Calendar calendar = Calendar.getInstance();

		if (mReminderInfo == null) {
			calendar.setTime(new Date());
		} else {
			calendar.setTimeInMillis(mReminderInfo.getTime());
		}

		DatePickerDialog dateDialog = new DatePickerDialog(this,

		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				mYear = year;
				mMonth = monthOfYear;
				mDate = dayOfMonth;

				// Only the date fields of the current moment are changed, which is enough for the
				// weekday label to match the picked day.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, mYear);
				cal.set(Calendar.MONTH, mMonth);
				cal.set(Calendar.DATE, mDate);

				Date date = cal.getTime();

				String dateStr = Utils.parseDateForServer(date);

				String weekStr = getWeekStr(cal);

				dateStr += " " + weekStr;

				mButtonDate.setText(dateStr);

			}

		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		dateDialog.show();

	}

	/**
	 * Maps Calendar's weekday number, 1 to 7, to a localized day-name string resource.
	 */
	private String getWeekStr(Calendar cal) {
		int weekDayStrId = 0;
		// Get the ID for the week day string
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);

		switch (weekDay) {
		case Calendar.SUNDAY:
			weekDayStrId = R.string.sunday;
			break;
		case Calendar.MONDAY:
			weekDayStrId = R.string.monday;
			break;
		case Calendar.TUESDAY:
			weekDayStrId = R.string.tuesday;
			break;
		case Calendar.WEDNESDAY:
			weekDayStrId = R.string.wednesday;
			break;
		case Calendar.THURSDAY:
			weekDayStrId = R.string.thursday;
			break;
		case Calendar.FRIDAY:
			weekDayStrId = R.string.friday;
			break;
		case Calendar.SATURDAY:
			weekDayStrId = R.string.saturday;
			break;
		default:
			break;
		}

		return getString(weekDayStrId);
	}

	private void startTime() {
		Calendar calendar = Calendar.getInstance();

		if (mReminderInfo == null) {
			calendar.setTime(new Date());
		} else {
			calendar.setTimeInMillis(mReminderInfo.getTime());
		}

		// The final true argument makes the picker use 24-hour time. Seconds are shown as 0
		// because saving clears them.
		Dialog timeDialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						mHour = hourOfDay;
						mMinute = minute;

						String timeStr = "%02d:%02d:%02d";

						timeStr = String.format(timeStr, mHour, mMinute, 0);

						mButtonTime.setText(timeStr);

					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		timeDialog.show();

	}

	private void saveReminderInfo() {

		String title = mEditTextTitle.getEditableText().toString();
		String memo1 = mEditTextMemo1.getEditableText().toString();
		String memo2 = mEditTextMemo2.getEditableText().toString();

		// The title and the first memo are required, and text made only of whitespace counts as
		// empty. The second memo is optional.
		if (title.trim().length() == 0 || memo1.trim().length() == 0) {
			Utils.showAlert(this, R.string.app_name,
					R.string.reminder_input_need);
			return;
		}

		if (-1 == mYear || -1 == mMonth || -1 == mDate) {
			Utils.showAlert(this, R.string.app_name, R.string.reminder_date_need);
			return;
		}

		if (-1 == mHour || -1 == mMinute) {
			Utils.showAlert(this, R.string.app_name, R.string.reminder_time_need);
			return;
		}

		// Starts from the current moment with seconds and milliseconds cleared. For example,
		// saving at 10:15:42.300 for 18:00 stores 18:00:00.000.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, mYear);
		calendar.set(Calendar.MONTH, mMonth);
		calendar.set(Calendar.DATE, mDate);

		calendar.set(Calendar.HOUR_OF_DAY, mHour);
		calendar.set(Calendar.MINUTE, mMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long time = calendar.getTimeInMillis();
		long now = (new Date()).getTime();

		RRule rrule = new RRule();
		String rrulestr = null;
		Weekday wk;

		// Daily and yearly rules set only the frequency. Weekly sets WKST to the weekday of the
		// chosen date, so a Wednesday date gives WKST=WE. Monthly sets BYMONTHDAY to the chosen
		// day, for example 31.
		switch (mType) {
		case 0:
			rrule = null;
			break;

		case 1:
			rrule.setFreq(Frequency.DAILY);
			break;

		case 2:
			rrule.setFreq(Frequency.WEEKLY);
			wk = getWeekDayByCalendar(calendar);
			rrule.setWkSt(wk);
			break;

		case 3:
			rrule.setFreq(Frequency.MONTHLY);
			int[] byMonthDay = { mDate };
			rrule.setByMonthDay(byMonthDay);
			break;

		case 4:
			rrule.setFreq(Frequency.YEARLY);
			break;
		default:
			break;

		}

		if (rrule != null) {
			rrulestr = rrule.toIcal();
		}

		// Only a reminder that does not repeat and whose time has passed is rejected. For example,
		// yesterday at 09:00 with daily repeat is saved.
		if (now > time && rrulestr == null) {
			Utils.showAlert(this, R.string.app_name,
					R.string.reminder_time_passed);
		} else {

			// A new reminder takes the store's next id, while an edited one keeps its id when it
			// is passed to addReminder.
			int id = 0;

			if (mReminderInfo == null) {
				id = getConf().getNextId();
			} else {
				id = mReminderInfo.getId();
			}

			// getConf().getType() stamps the reminder with the type of the store the subclass
			// supplies.
			mReminderInfo = new ReminderInfo(id, title, memo1, memo2, rrulestr,
					time, getConf().getType());

			getConf().addReminder(mReminderInfo);

			getConf().save(this);
			finish();
		}

	}

	/**
	 * Called each time the store is needed: on load, delete, id allocation and save.
	 */
	protected abstract ReminderConf getConf();

	/**
	 * Converts Calendar's weekday to an RRULE Weekday. Every Calendar weekday has a case, so the
	 * FR default is only a starting value.
	 */
	private Weekday getWeekDayByCalendar(Calendar cal) {

		Weekday ret = Weekday.FR;
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);

		switch (weekDay) {
		case Calendar.SUNDAY:
			ret = Weekday.SU;
			break;
		case Calendar.MONDAY:
			ret = Weekday.MO;
			break;
		case Calendar.TUESDAY:
			ret = Weekday.TU;
			break;
		case Calendar.WEDNESDAY:
			ret = Weekday.WE;
			break;
		case Calendar.THURSDAY:
			ret = Weekday.TH;
			break;
		case Calendar.FRIDAY:
			ret = Weekday.FR;
			break;
		case Calendar.SATURDAY:
			ret = Weekday.SA;
			break;
		default:
			break;
		}

		return ret;

	}

}
