/*
 * Drives the reminder screens through Robolectric. A list activity's add button starts an editor
 * activity, and the editor's save button validates the fields and stores a ReminderInfo in the
 * app's conf; the test then checks that an alarm was scheduled and that a message was recorded by
 * AppHost. The first test follows one appointment list through validation, repeat rules, list
 * rows, editing, deletion and the alarm broadcast, and each step relies on the conf state left by
 * the one before. The second test checks that the exercise, medicine and water screens show only
 * their own conf's reminders and their own editor labels.
 */
package com.lannelio.wwm5.reminder;

import static com.lannelio.wwm5.AppHost.activityClass;
import static com.lannelio.wwm5.AppHost.alert;
import static com.lannelio.wwm5.AppHost.app;
import static com.lannelio.wwm5.AppHost.idle;
import static com.lannelio.wwm5.AppHost.sentMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.reminder.appointment.AppointmentActivity;
import com.lannelio.wwm5.reminder.exercise.ExerciseActivity;
import com.lannelio.wwm5.reminder.medicent.MedicentActivity;
import com.lannelio.wwm5.reminder.water.WaterActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * The single application instance from AppHost; every conf read and every message and alarm
	 * check goes through it.
	 */
	private final NotificationApplication mApp = app();

	@Test
	public void appointmentsAreAddedRepeatedEditedDeletedAndReported() throws Exception {
		AppointmentActivity list = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
		// Clicking add only records the editor's intent, so the editor is built by hand from that
		// intent and its resolved class.
		list.findViewById(R.id.buttonAdd).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(activityClass(add), add).setup().get();
		assertEquals("New Appointment", text(editor, R.id.textViewTitle));
		// A new reminder has nothing to delete, so the editor hides the delete button.
		assertEquals(View.GONE, editor.findViewById(R.id.buttonDel).getVisibility());

		// The saves are in order, each filling one more field, so this order pins the validation
		// order: title and memo first, then date, then time, then whether the time has passed.
		// Each failing save shows an alert and leaves the editor open.
		save(editor);
		assertEquals(mApp.getString(R.string.reminder_input_need), alert());
		((EditText) editor.findViewById(R.id.editTextMailName)).setText("Dentist");
		((EditText) editor.findViewById(R.id.editTextMemo1)).setText("Main street 1");
		save(editor);
		assertEquals(mApp.getString(R.string.reminder_date_need), alert());
		// Yesterday at any hour is in the past, so the time-passed alert is certain whatever the
		// clock reads.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		pickDate(editor, yesterday);
		save(editor);
		assertEquals(mApp.getString(R.string.reminder_time_need), alert());
		pickTime(editor, 9, 30);
		save(editor);
		assertEquals(mApp.getString(R.string.reminder_time_passed), alert());
		assertFalse(editor.isFinishing());

		// Only the date is changed; the 9:30 picked before stays, and tomorrow at 9:30 is always
		// in the future.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		pickDate(editor, tomorrow);
		// The messages recorded so far are read and dropped, so the lookup below sees what this
		// save sends.
		sentMessages();
		save(editor);
		assertTrue(editor.isFinishing());
		ReminderConf conf = mApp.getAppointmentConf();
		ReminderInfo dentist = conf.getReminderInfo().get(0);
		// No repeat type was picked, so the one-time reminder has a null rule.
		assertEquals(null, dentist.getRepeat());
		JSONObject msg = reminderMessage("Dentist");
		assertEquals(timeString(dentist.getTime()), msg.getString("TR"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// alarmAt matches the trigger time exactly, so this proves an alarm at the reminder's own
		// millisecond.
		assertNotNull(alarmAt(alarms, dentist.getTime()));

		// Spinner items 1 to 4 pick the repeat types; the first saved reminder used the default
		// item and got no rule. Repeating reminders may start yesterday, since each of these saves
		// is expected to finish the editor.
		for (int type = 1; type <= 4; type++) {
			Activity repeat = newEditor(list);
			((EditText) repeat.findViewById(R.id.editTextMailName)).setText("Repeat " + type);
			((EditText) repeat.findViewById(R.id.editTextMemo1)).setText("memo");
			pickDate(repeat, yesterday);
			pickTime(repeat, 8, 0);
			repeat.findViewById(R.id.spinnerType).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
			save(repeat);
			assertTrue(repeat.isFinishing());
		}
		List<ReminderInfo> all = conf.getReminderInfo();
		// Five reminders: the one-time one plus the four repeating ones.
		assertEquals(5, all.size());
		assertRule(find(all, "Repeat 1"), "FREQ=DAILY", Calendar.DATE);
		assertRule(find(all, "Repeat 2"), "FREQ=WEEKLY", Calendar.WEEK_OF_YEAR);
		ReminderInfo monthly = find(all, "Repeat 3");
		// The monthly rule keeps the start's day of month; for example, a start on the 14th gives
		// BYMONTHDAY=14.
		assertTrue(monthly.getRepeat(), monthly.getRepeat().contains("FREQ=MONTHLY;BYMONTHDAY=" + yesterday.get(Calendar.DATE)));
		for (Date d : monthly.getRecurEvent(800).subList(0, 2)) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			assertEquals(yesterday.get(Calendar.DATE), c.get(Calendar.DATE));
		}
		assertRule(find(all, "Repeat 4"), "FREQ=YEARLY", Calendar.YEAR);
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the array; a Wednesday
		// gives 4, index 3, "WE".
		String weekday = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" }[yesterday.get(Calendar.DAY_OF_WEEK) - 1];
		assertTrue(find(all, "Repeat 2").getRepeat().contains("WKST=" + weekday));

		// A fresh list activity is built so its rows are read from the conf as it now stands.
		list = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listViewMails);
		assertEquals(5, rows.getAdapter().getCount());
		// The adapter's rows come in the conf's order, so the reminder's index in the conf is its
		// row position.
		int pos = all.indexOf(dentist);
		View row = rows.getAdapter().getView(pos, null, rows);
		assertEquals("Dentist", ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
		assertEquals(com.common.utils.Utils.parseDateToString(new Date(dentist.getTime()),
				mApp.getString(R.string.reminder_item_time_format)),
				((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());

		// Clicking the row starts the editor for that reminder; its intent is reused below to open
		// the same reminder again.
		rows.performItemClick(row, pos, pos);
		Intent open = shadowOf(list).getNextStartedActivity();
		Activity edit = Robolectric.buildActivity(activityClass(open), open).setup().get();
		assertEquals("Edit Appointment", text(edit, R.id.textViewTitle));
		assertEquals("Dentist", text(edit, R.id.editTextMailName));
		((EditText) edit.findViewById(R.id.editTextMailName)).setText("Dentist at 9");
		save(edit);
		// Saving an edited reminder keeps its id and replaces it in place, so the count stays at
		// five.
		assertEquals(dentist.getId(), find(conf.getReminderInfo(), "Dentist at 9").getId());
		assertEquals(5, conf.getReminderInfo().size());

		// A second editor is built from the same intent to delete the reminder; the removal shows
		// both in the conf and in the stored preferences.
		Activity delete = Robolectric.buildActivity(activityClass(open), open).setup().get();
		delete.findViewById(R.id.buttonDel).performClick();
		assertEquals(4, conf.getReminderInfo().size());
		assertEquals(4, stored().size());

		// the alarm's broadcast: the report goes to the watch, a passed one-time reminder is dropped
		long soon = System.currentTimeMillis() + 300;
		// Both reminders share one trigger time, 300 ms ahead, which the sleep below lets pass.
		conf.addReminder(new ReminderInfo(conf.getNextId(), "Soon", "m", "", null, soon, 1));
		conf.addReminder(new ReminderInfo(conf.getNextId(), "Also soon", "m", "", null, soon, 1));
		List<String> due = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Each alarm's saved intent carries the reminder as JSON in the RIJSON extra, so
			// titles are collected from alarms at that exact time.
			if (a.triggerAtTime == soon) {
				due.add(new JSONObject(shadowOf(a.operation).getSavedIntent().getStringExtra("RIJSON")).getString("Title"));
			}
		}
		// Two alarms at one time means the second reminder did not replace the first one's alarm.
		assertEquals("one alarm each at the same time", 2, due.size());
		assertTrue(due.containsAll(List.of("Soon", "Also soon")));
		ReminderInfo daily = find(conf.getReminderInfo(), "Repeat 1");
		// The daily reminder's next occurrence must have its own alarm, found by exact time.
		Date next = daily.getRecurEvent().get(0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(alarms, next.getTime());
		Thread.sleep(400);
		sentMessages();
		// The daily alarm's recorded intent is broadcast as the system would send it, and idle
		// lets the receiver run.
		mApp.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		idle();
		JSONObject report = reminderMessage("Repeat 1");
		// The report for the fired reminder carries EventType 4.
		assertEquals(4, report.getInt("EventType"));
		// The count drops from six back to four: both reminders that were passed by the sleep are
		// gone, while the daily one stays.
		assertEquals(4, conf.getReminderInfo().size());
	}

	@Test
	public void eachKindHasItsOwnScreenAndList() {
		// Reminders are put into the appointment and water confs before any list is built, so each
		// list shows whether it reads only its own conf.
		mApp.getAppointmentConf().addReminder(new ReminderInfo(0, "Dentist", "a", "b", "RRULE:FREQ=DAILY", 0, 1));
		mApp.getWaterConf().addReminder(new ReminderInfo(1, "Glass", "a", "", "RRULE:FREQ=DAILY", 0,
				mApp.getWaterConf().getType()));
		// Each row holds the list activity class, the word used in its titles and the string id of
		// its editor's first memo label.
		Object[][] kinds = { { ExerciseActivity.class, "Exercise", R.string.reminder_distance_label },
				{ MedicentActivity.class, "Medicine", R.string.reminder_medicent_amount_label },
				{ WaterActivity.class, "Water", R.string.reminder_water_memo } };
		for (Object[] kind : kinds) {
			@SuppressWarnings("unchecked")
			ReminderActivity list = Robolectric.buildActivity((Class<ReminderActivity>) kind[0]).setup().get();
			assertEquals(kind[1], text(list, R.id.textViewTitle));
			int rows = ((ListView) list.findViewById(R.id.listViewMails)).getAdapter().getCount();
			// Only the water list has a row; the appointment reminder shows in none of these
			// lists.
			assertEquals(kind[1] + " list", "Water".equals(kind[1]) ? 1 : 0, rows);
			list.findViewById(R.id.buttonAdd).performClick();
			Intent add = shadowOf(list).getNextStartedActivity();
			Activity editor = Robolectric.buildActivity(activityClass(add), add).setup().get();
			assertEquals("New " + kind[1], text(editor, R.id.textViewTitle));
			assertEquals(mApp.getString((Integer) kind[2]), text(editor, R.id.textViewMemo1));
			assertEquals(View.GONE, editor.findViewById(R.id.editTextMemo2).getVisibility());
		}
	}

	/**
	 * Checks a rule's FREQ text and that the next two occurrences are one calendar step apart. For
	 * example, a daily rule whose first date is the 10th at 08:00 must give the 11th at 08:00
	 * next. The first date must be after now, even though these reminders started yesterday.
	 */
	private static void assertRule(ReminderInfo ri, String freq, int step) {
		assertTrue(ri.getRepeat(), ri.getRepeat().contains(freq));
		List<Date> dates = ri.getRecurEvent(800);
		assertTrue(dates.get(0).after(new Date()));
		Calendar first = Calendar.getInstance();
		first.setTime(dates.get(0));
		first.add(step, 1);
		assertEquals(first.getTime(), dates.get(1));
	}

	/**
	 * Reads back what the conf stored: SIZE gives the count, and each reminder is loaded by its
	 * index. A missing SIZE counts as 0, which gives an empty list.
	 */
	private List<ReminderInfo> stored() {
		SharedPreferences sp = mApp.getSharedPreferences("ReminderConf", Context.MODE_PRIVATE);
		List<ReminderInfo> ret = new ArrayList<ReminderInfo>();
		for (int i = 0; i < sp.getInt("SIZE", 0); i++) {
			ret.add(ReminderInfo.load(sp, i));
		}
		return ret;
	}

	private Activity newEditor(ReminderActivity list) {
		list.findViewById(R.id.buttonAdd).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(activityClass(add), add).setup().get();
	}

	/**
	 * Returns the first recorded message whose Type is 15 and whose Title matches, and fails the
	 * test when there is none.
	 */
	private JSONObject reminderMessage(String title) throws Exception {
		for (String m : sentMessages()) {
			JSONObject jo = new JSONObject(m);
			if (jo.getInt("Type") == 15 && title.equals(jo.getString("Title"))) {
				return jo;
			}
		}
		throw new AssertionError("no message for " + title);
	}

	/**
	 * Returns the first scheduled alarm whose trigger time equals the given time to the
	 * millisecond, and fails the test otherwise.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarmAt(ShadowAlarmManager alarms, long time) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.triggerAtTime == time) {
				return a;
			}
		}
		throw new AssertionError("no alarm at " + new Date(time));
	}

	/**
	 * Returns the first reminder with that exact title; the titles in these tests are unique.
	 */
	private static ReminderInfo find(List<ReminderInfo> all, String title) {
		for (ReminderInfo ri : all) {
			if (title.equals(ri.getTitle())) {
				return ri;
			}
		}
		throw new AssertionError("no reminder " + title);
	}

	private static String timeString(long time) {
		return com.common.utils.Utils.getTimeString(new Date(time));
	}

	private static void save(Activity editor) {
		editor.findViewById(R.id.buttonSave).performClick();
	}

	/**
	 * Opens the editor's date dialog, sets the day and clicks its positive button as a user would.
	 * Calendar.MONTH is zero-based, and updateDate takes the month the same way.
	 */
	private static void pickDate(Activity editor, Calendar day) {
		editor.findViewById(R.id.buttonDate).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Opens the time dialog and confirms a 24-hour time in the same way.
	 */
	private static void pickTime(Activity editor, int hour, int minute) {
		editor.findViewById(R.id.buttonTime).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
