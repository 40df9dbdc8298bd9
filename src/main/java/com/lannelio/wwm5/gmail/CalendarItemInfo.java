/*
 * Holds one calendar entry (title, start, end, optional recurrence rule and an index), serialises
 * it into a BT_MSG_CALENDAR JSON message, and expands a rule into concrete start times.
 * CalendarEventHandler builds one per provider row, calls getRecurEvent, then makes a copy without
 * a rule for each occurrence and sends its toJson output. The int constants are the EventType
 * codes written into that JSON.
 */
package com.lannelio.wwm5.gmail;

import com.common.utils.Utils;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.lannelio.wwm5.NotificationApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItemInfo {
    public int index = 0;
    public String event_title;
    private String mRule;
    public Date date_start;
    public Date date_end;
    public final static int UNKNOWN = 0;
    public final static int ADDED = 1;
    public final static int REMOVED = 2;
    public final static int TIMEOUT = 3;
    public final static int REPORT = 4;

    public int describeContents() {
        return 0;
    }

    /**
     * A non-null sDate replaces date_start as "ST"; "ET" always comes from date_end. A
     * JSONException is only printed, and whatever was already put is returned.
     */
    public String toJson(int type, Date sDate) {
        if (sDate == null) {
            sDate = this.date_start;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("Type", NotificationApplication.BT_MSG_CALENDAR);
            json.put("Title", this.event_title);
            json.put("ST", Utils.getTimeString(sDate));
            json.put("ET", Utils.getTimeString(this.date_end));
            json.put("EventType", type);
            json.put("Index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public CalendarItemInfo(String name, Date start, Date end, String rrule) {
        this.event_title = name;
        this.mRule = rrule;
        this.date_start = start;
        this.date_end = end;
    }

    public long getStart() {
        return this.date_start.getTime();
    }

    public String getTitle() {
        return this.event_title;
    }

    public long getEnd() {
        return this.date_end.getTime();
    }

    /**
     * Without a rule, returns just date_start, past or not, and leaves filtering to the caller.
     * With a rule, each generated date gets the original time of day; dates before now are
     * skipped, generation stops after now plus 20 days, and only times strictly after now are
     * kept. Example: daily at 09:30, now Monday 12:00, gives Tuesday 09:30 onward for 20 days.
     */
    public List<Date> getRecurEvent() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DAY_OF_MONTH, 20);
        Date end = new Date(cal.getTimeInMillis());
        cal.setTimeInMillis(this.getStart());
        // The time of day is saved here because the LocalDate values the rule produces carry only
        // the date.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        org.joda.time.LocalDate localDate = new org.joda.time.LocalDate(date_start);
        List<Date> ret = new ArrayList<Date>();
        if (mRule == null) {
            ret.add(date_start);
        } else {

            try {
                Iterable<org.joda.time.LocalDate> localDateIterable
                        = LocalDateIteratorFactory.createLocalDateIterable("RRULE:" + mRule, localDate, true);

                Iterator<org.joda.time.LocalDate> iterator = localDateIterable.iterator();
                while (iterator.hasNext()) {
                    org.joda.time.LocalDate next = iterator.next();
                    Date n = next.toDate();
                    cal.setTime(n);
                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, min, sec);
                    Date eventTime = new Date(cal.getTimeInMillis());
                    if (eventTime.before(now)) {
                        continue;
                    }
                    if (eventTime.after(end)) {
                        break;
                    }
                    // A time exactly equal to now is neither before nor after it, so it is left
                    // out.
                    if (eventTime.after(now)) {
                        ret.add(eventTime);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return ret;

    }
}
