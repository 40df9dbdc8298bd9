/*
 * Keeps every reminder in one static list shared by all subclasses, and each subclass sees only
 * its own type through getReminderInfo. Additions go through addReminder, which drops past
 * one-shot reminders, replaces entries with the same id and keeps the list sorted by next
 * occurrence. updateReminder then sends the earliest upcoming reminders through BtSmsService and
 * sets one alarm for each. save and load persist the whole list, all types together, to one
 * preferences file.
 */
package com.lannelio.wwm5.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.R;
import com.lannelio.wwm5.sms.BtSmsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class ReminderConf implements NotificationApplication.ConfIntf {

	public static final int TYPE_APPOINTMENT = 1;
	public static final int TYPE_MEDICIENT = 3;
	public static final int TYPE_EXERCISES = 4;
	public static final int TYPE_WATER = 5;

	private static final int ADDED = 1;
	private static final int REPORT = 4;

	public static final String EVENT_SYNC = "com.lannelio.wwm5.reminder.EVENT_SYNC";

	private static final String SPNAME = "ReminderConf";
	private static final String SIZE = "SIZE";

	/**
	 * Static, so every subclass instance reads and edits the same list.
	 */
	protected static List<ReminderInfo> mReminderInfo = new ArrayList<ReminderInfo>();
	protected Context mContext;
	/**
	 * Alarms set by the last updateReminder, kept so the next call can cancel them.
	 */
	private List<PendingIntent> alarmPits = new ArrayList<PendingIntent>();
	private AlarmManager alarmMgr;

	public ReminderConf(Context context) {
		mContext = context;
		alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public boolean isStatusOn() {
		return false;
	}

	// Maximum number of reminders sent to the device
	private static final int MAX_RECUR = 21;

	/**
	 * Returns one more than the highest id across all types; for example, ids 0 and 3 give 4, and
	 * an empty list gives 0.
	 */
	public int getNextId() {
		int max = 0;
		for (ReminderInfo ri : mReminderInfo) {
			int id = ri.getId();
			if (id >= max) {
				max = id + 1;
			}
		}

		return max;
	}

	public abstract int getType();

	@Override
	public boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(SIZE, mReminderInfo.size());
		int idx = 0;
		for (ReminderInfo mi : mReminderInfo) {
			mi.save(edit, idx++);
		}
		return edit.commit();
	}

	@Override
	public boolean load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		// Gives -1 when nothing was saved, so the loop does not run.
		int sz = sp.getInt(SIZE, -1);
		for (int i = 0; i < sz; i++) {
			ReminderInfo mi = ReminderInfo.load(sp, i);
			if (mi != null) {
				// Passing false defers messages and alarms to the single updateReminder below;
				// because equal ids are replaced, loading again from another subclass does not
				// duplicate entries.
				addReminder(mi, false);
			}
		}
		updateReminder();
		return true;
	}

	@Override
	public String getSummary() {
		return mContext.getString(R.string.reminder_summary);
	}

	@Override
	public String toString() {
		return "";
	}

	public void checkTimeOutReminders() {
		Iterator<ReminderInfo> it = mReminderInfo.iterator();
		long now = new Date().getTime();
		while (it.hasNext()) {
			ReminderInfo mi = it.next();
			// Repeating reminders stay even when their start time has passed.
			if (now > mi.getTime() && mi.getRepeat() == null) {
				it.remove();
			}
		}
	}

	public void delete(ReminderInfo mi) {
		int pos = mReminderInfo.indexOf(mi);
		if (-1 != pos) {
			mReminderInfo.remove(pos);
		}
		// Runs even when the reminder was not found.
		updateReminder();
	}

	public void addReminder(ReminderInfo mi) {
		addReminder(mi, true);
	}

	public void addReminder(ReminderInfo mi, boolean update) {
		long now = new Date().getTime();
		// A one-shot reminder whose time is already past is ignored without notice.
		if (now <= mi.getTime() || mi.getRepeat() != null) {
			if (!mReminderInfo.contains(mi)) {
				mReminderInfo.add(mi);
			} else {
				int pos = mReminderInfo.indexOf(mi);
				mReminderInfo.set(pos, mi);
			}
			// Puts the earliest next occurrence first, so the cap in updateReminder keeps the
			// soonest reminders.
			Collections.sort(mReminderInfo);
			if (update) {
				updateReminder();
			}
		}
	}

	public void updateReminder() {
		// First we remove the existing alarm
		Iterator<PendingIntent> pits = alarmPits.iterator();
		while (pits.hasNext()) {
			PendingIntent pit = pits.next();
			alarmMgr.cancel(pit);
		}
		alarmPits.clear();

		// Starts at 1 and grows only when a message is sent; after the 21st send it is 22, which
		// ends the loop, so at most MAX_RECUR reminders go out.
		int idx = 1;
		Iterator<ReminderInfo> iter = mReminderInfo.iterator();
		while (iter.hasNext()) {
			ReminderInfo ri = iter.next();
			List<Date> recurDate = ri.getRecurEvent();
			if (recurDate.size() > 0) {
				String msg = ri.toJson(ADDED, idx++, recurDate.get(0));
				BtSmsService.sendMessage(mContext, msg);
				setAlarm(ri, recurDate.get(0));
			}
			if (idx > MAX_RECUR) {
				break;
			}
		}
		if (1 == idx) { // So we have no reminder
			// A placeholder with index 0 and empty texts is sent when nothing was sent above.
			ReminderInfo ri = new ReminderInfo(0, "", "", "", "", 0, 1);
			BtSmsService.sendMessage(mContext, ri.toJson(ADDED, 0, new Date()));
		}
	}

	private void setAlarm(ReminderInfo ri, Date dates) {
		long dtstart = dates.getTime();
		Intent intent = new Intent(EVENT_SYNC);
		// The alarm carries its own JSON, built with REPORT and index -1 instead of ADDED and a
		// running index.
		String info = ri.toJson(REPORT, -1, dates);
		intent.putExtra("RIJSON", info);
		// The request code is the reminder's id, so reminders due at the same instant keep their own
		// PendingIntent and extras.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, ri.getId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP fires at the wall-clock time of the occurrence, waking the device if it
		// sleeps.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, dtstart, sender);
		alarmPits.add(sender);
	}

	/**
	 * Returns a new list on each call, so a caller holding it does not see later changes.
	 */
	public List<ReminderInfo> getReminderInfo() {
		List<ReminderInfo> ret = new ArrayList<ReminderInfo>();
		for (ReminderInfo ri : mReminderInfo) {
			if (ri.getType() == getType()) {
				ret.add(ri);
			}
		}

		return ret;
	}

}
