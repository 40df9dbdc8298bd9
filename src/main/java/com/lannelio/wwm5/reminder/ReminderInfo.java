/*
 * Holds one reminder: its time, title, two memo texts, an optional recurrence rule and a type.
 * Identity is the id alone, which the store's list lookups rely on, while ordering is by the next
 * upcoming occurrence computed by getRecurEvent. The same fields are written to preferences under
 * keys suffixed with a list index, and serialized to JSON for messages and alarms.
 */
package com.lannelio.wwm5.reminder;

import android.content.SharedPreferences;

import com.common.utils.Utils;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.lannelio.wwm5.NotificationApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderInfo implements Comparable<ReminderInfo> {
	private static final String TIME_EVENT = "TIME_EVENT";
	private static final String MEMO2 = "MEMO2";
	private static final String MEMO1 = "MEMO1";
	private static final String TITLE = "TITLE";
	private static final String REPEAT = "REPEAT";
	private static final String ID = "ID";
	private static final String REMINDERTYPE = "REMINDERTYPE";

	private long mTimeEvent;
	private String mTitle;
	private String mMemo1;
	private String mMemo2;
	private String mRepeatType;
	private int mId;
	private int mReminderType;

	/**
	 * rrule is null for a reminder that does not repeat; time is in epoch milliseconds.
	 */
	public ReminderInfo(int id, String title, String memo1, String memo2, String rrule, long time, int type) {
		mId = id;
		mTitle = title;
		mMemo1 = memo1;
		mMemo2 = memo2;
		mRepeatType = rrule;
		mTimeEvent = time;
		mReminderType = type;
	}

	public String getRepeat() {
		return mRepeatType;
	}

	public int getId() {
		return mId;
	}

	public int getType() {
		return mReminderType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMemo1() {
		return mMemo1;
	}

	public String getMemo2() {
		return mMemo2;
	}

	public long getTime() {
		return mTimeEvent;
	}

	@Override
	public boolean equals(Object ri) {
		boolean ret = false;
		if (ri instanceof ReminderInfo) {
			ReminderInfo cmp = (ReminderInfo) ri;
			ret = (cmp.getId() == mId);
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	public List<Date> getRecurEvent() {
		// 20 days is the window that both the list rows and updateReminder use.
		return getRecurEvent(20);
	}

	public List<Date> getRecurEvent(int endDays) {
		List<Date> ret = new ArrayList<Date>();

		// Without a rule, the single stored time is returned even if it has passed.
		if (null == mRepeatType) {
			ret.add(new Date(mTimeEvent));
		} else {
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.add(Calendar.DAY_OF_MONTH, endDays);
			Date end = new Date(cal.getTimeInMillis());

			cal.setTimeInMillis(mTimeEvent);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);

			LocalDate startLocal = new LocalDate(mTimeEvent);

			try {
				// Dates come from the rule starting at the event's local date, and each one gets
				// the event's hour, minute and second. Example: an event at 08:30 with a daily
				// rule, now 09:00 on day D, and 20 days: today's 08:30 is not after now and is
				// skipped, D+1 to D+20 are kept, and D+21 passes the end and stops the loop,
				// giving 20 dates.
				for (LocalDate date : LocalDateIteratorFactory.createLocalDateIterable(mRepeatType, startLocal, true)) {
					Date d = date.toDate();
					cal.setTime(d);
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour,
							minute, second);
					Date d1 = new Date(cal.getTimeInMillis());
					if (!d1.after(end)) {
						if (d1.after(now))
							ret.add(d1);
					} else {
						break;
					}
				}
			} catch (ParseException e) {
				// On a rule that cannot be parsed, the dates gathered so far are returned,
				// possibly none.
				e.printStackTrace();
			}
		}

		return ret;
	}

	public boolean save(SharedPreferences.Editor edit, int idx) {
		// Keys are the field name plus the index; for example, TITLE3 is the fourth entry's title.
		edit.putInt(ID + idx, mId);
		edit.putLong(TIME_EVENT + idx, mTimeEvent);
		edit.putString(TITLE + idx, mTitle);
		edit.putString(MEMO1 + idx, mMemo1);
		edit.putString(MEMO2 + idx, mMemo2);
		// A null rule removes the key, which load reads back as null.
		edit.putString(REPEAT + idx, mRepeatType);
		edit.putInt(REMINDERTYPE + idx, mReminderType);
		return true;
	}

	public static ReminderInfo load(SharedPreferences sp, int idx) {
		int id = sp.getInt(ID + idx, -1);
		long time = sp.getLong(TIME_EVENT + idx, -1);
		String title = sp.getString(TITLE + idx, null);
		String memo1 = sp.getString(MEMO1 + idx, null);
		String memo2 = sp.getString(MEMO2 + idx, null);
		String repeat = sp.getString(REPEAT + idx, null);
		int type = sp.getInt(REMINDERTYPE + idx, -1);

		ReminderInfo ret = null;
		// A missing required string or a negative number makes the entry unreadable; the repeat
		// rule may be null.
		if (null != title && null != memo1 && null != memo2 && time >= 0 && id >= 0 && type >= 0) {
			ret = new ReminderInfo(id, title, memo1, memo2, repeat, time, type);
		}
		return ret;
	}

	@Override
	public int compareTo(ReminderInfo cmp) {
		int ret = -1;
		// Uses a 700-day window so that repeating reminders far ahead still get a date. Reminders
		// with no date sort after those that have one, and two with no date compare equal.
		List<Date> cmpDates = cmp.getRecurEvent(700);
		if (0 == cmpDates.size()) {
			ret = this.getRecurEvent(700).isEmpty() ? 0 : -1;
		} else {
			Date cmpDate = cmpDates.get(0);
			long cmpTime = cmpDate.getTime();
			List<Date> oriDates = this.getRecurEvent(700);
			if (0 == oriDates.size()) {
				ret = 1;
			} else {
				Date oriDate = oriDates.get(0);
				long oriTime = oriDate.getTime();
				if (cmpTime > oriTime) {
					ret = -1;
				} else if (cmpTime < oriTime) {
					ret = 1;
				} else {
					ret = 0;
				}
			}
		}
		return ret;
	}

	public String toJson(int type, int idx, Date tr) {
		String ret = null;
		try {
			JSONObject body = new JSONObject();
			body.put("Type", NotificationApplication.BT_MSG_REMINDER);

			// T is the stored event time; TR is the occurrence passed in.
			body.put("T", Utils.getTimeString(new Date(mTimeEvent)));
			body.put("TR", Utils.getTimeString(tr));

			body.put("Title", mTitle);
			body.put("Memo1", mMemo1);
			body.put("Memo2", mMemo2);

			body.put("EventType", type);
			body.put("Index", idx);
			body.put("ReminderType", mReminderType);
			ret = body.toString();
		} catch (JSONException eJson) {
			eJson.printStackTrace();
		}

		// Returns null when building the JSON fails.
		return ret;
	}
}
