/*
 * Watches the calendar events provider and, after each change, rebuilds the list of upcoming
 * occurrences, sends each one to BtSmsService as JSON and schedules wake-up alarms that broadcast
 * EVENT_SYNC ahead of each occurrence. init must run first: it registers a GmailCalendarObserver
 * that posts CALENDAR_EVENT_CHANGED back to this handler, and handleMessage answers by calling
 * syncCalendarEvents. syncLatestEvents queries events that are not deleted and either recur or
 * start in the future, then expands each one with CalendarItemInfo.getRecurEvent. sendCalInfo
 * cancels the alarms stored in the app's calendar configuration, sorts the occurrences by start,
 * sends and schedules the qualifying ones among the first 20, and stores the new PendingIntents.
 * When nothing qualifies, an empty placeholder with index 0 is sent instead.
 */
package com.lannelio.wwm5.gmail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;

import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.lannelio.wwm5.NotificationApplication;
import com.lannelio.wwm5.sms.BtSmsService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CalendarEventHandler extends Handler {

    private static final long INTERVAL_SECOND = 1000;

    /**
     * Used in sendCalInfo as the duration given to an occurrence whose stored end is not after its
     * start.
     */
    private static final long INTERVAL_MINUTE = 60 * INTERVAL_SECOND;

    private static final long CALENDAR_CHECK_PERIOD = 10 * INTERVAL_SECOND;
    /**
     * Caps how many entries of the sorted occurrence list sendCalInfo walks.
     */
    private static final int MAX_SUPPORTED_EVENTS = 20;

    private static final String TAG = "BtSmsGmail";
    /**
     * Passed to the observer as its message code, so every provider change ends up in
     * syncCalendarEvents.
     */
    private static final int CALENDAR_EVENT_CHANGED = 2;
    /**
     * A message with this code must carry a ready JSON string in obj, which is forwarded unchanged
     * to BtSmsService.
     */
    private static final int CALENDAR_EVENT_REPORT = 3;
    private Context mContext;
    private ContentResolver mCr;

    private static final String CALENDAR_URL_L = "content://calendar/calendars";
    private static final String CALENDAR_URL_H = "content://com.android.calendar/calendars";
    private static final String CALENDAR_EVENT_URL_L = "content://calendar/events";
    private static final String CALENDAR_EVENT_URL_H = "content://com.android.calendar/events";


    /**
     * Raised to the highest event id seen, but only on syncs after the first, because mCount is
     * still -1 during the first pass.
     */
    @SuppressWarnings("unused")
    private int mMaxId = -1;
    /**
     * -1 until the first query completes; afterwards holds the row count of the latest query.
     */
    private int mCount = -1;
    private GmailCalendarObserver mCalendarObserver;

    /**
     * Action of the alarm broadcasts; each intent carries the occurrence JSON under the extra
     * "CALJSON".
     */
    public static final String EVENT_SYNC = "com.lannelio.wwm5.calendar.EVENT_SYNC";
    public CalendarEventHandler(Context context, ContentResolver cr) {
        this.mContext = context;
        this.mCr = cr;


    }

    /**
     * API level 8 and later use the com.android.calendar authority; older releases use the bare
     * calendar authority.
     */
    static String getCalendarUrl() {
        return (Build.VERSION.SDK_INT >= 8) ? CALENDAR_URL_H : CALENDAR_URL_L;
    }

    private static String getCalendarEventUrl() {
        return (Build.VERSION.SDK_INT >= 8) ? CALENDAR_EVENT_URL_H : CALENDAR_EVENT_URL_L;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CALENDAR_EVENT_CHANGED: {
                syncCalendarEvents();
                break;
            }
            case CALENDAR_EVENT_REPORT: {
                // Any obj that is not a String makes this cast throw ClassCastException.
                String calStr = (String) msg.obj;
                BtSmsService.sendMessage(mContext, calStr);
            }
        }
    }

    public void init() {
        Uri eventUri = Uri.parse(getCalendarEventUrl());

        mCalendarObserver = new GmailCalendarObserver(this, CALENDAR_EVENT_CHANGED, eventUri);
        // notifyForDescendants is true, so changes to single event URIs below the events URI also
        // reach the observer.
        mCr.registerContentObserver(eventUri, true, mCalendarObserver);
    }

    private void syncLatestEvents(ContentResolver cr, Context context) {
        String[] projection = new String[]{BaseColumns._ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.RRULE, Events.RDATE};
        long currentTime = new Date().getTime();
        // The current time in milliseconds is bound to the single ? placeholder; rows come back in
        // ascending DTSTART order.
        String where = Events.DELETED + " = 0" + " and " + "(" + Events.RRULE + " is not null" + " or " + Events.DTSTART + " > ?) ";
        String[] selectArgs = new String[]{Long.valueOf(currentTime).toString()};
        Uri eventUri = Uri.parse(getCalendarEventUrl());
        Cursor cur = cr.query(eventUri, projection, where, selectArgs, Events.DTSTART + " asc");

        // A null cursor (no usable provider) still produces the placeholder, so the receiver
        // always gets an answer.
        if (cur == null) {
            reportNonCalendarEvent();
            return;
        }
        if (!cur.moveToFirst()) {
            reportNonCalendarEvent();
            cur.close();
            return;
        }
        int idindex = cur.getColumnIndex(BaseColumns._ID);
        int titleindex = cur.getColumnIndex(Events.TITLE);
        int beginindex = cur.getColumnIndex(Events.DTSTART);
        int endindex = cur.getColumnIndex(Events.DTEND);
        int rruleindex = cur.getColumnIndex(Events.RRULE);
        int rdateindex = cur.getColumnIndex(Events.RDATE);
        int report_id = 0;
        int id;
        String title;
        long start;
        String rrule;
        List<CalendarItemInfo> calArray = new ArrayList<CalendarItemInfo>();
        do {
            id = cur.getInt(idindex);
            title = cur.getString(titleindex);
            start = cur.getLong(beginindex);
            Date dstart = new Date(start);
            Date dend = new Date(cur.getLong(endindex));
            rrule = cur.getString(rruleindex);
            // A rule that fails to parse is dropped, and the event is then treated as a single
            // occurrence at DTSTART.
            if (rrule != null &&
                    !isCorrectRule(rrule)) {
                rrule = null;
            }
            // Repeats the SQL filter for events whose rule was just dropped: if their DTSTART is
            // already past, they are skipped.
            if (rrule != null ||
                    start >= currentTime) {
                if (mMaxId < id &&
                        mCount != -1) {
                    mMaxId = id;
                }
                CalendarItemInfo calInfo = new CalendarItemInfo(title, dstart, dend, rrule);

                // Keeps only entries with at least one occurrence: a single future event, or
                // recurrences falling in the next 20 days.
                if (calInfo.getRecurEvent().size() > 0) {
                    calArray.add(calInfo);

                }
            }
        } while ((cur.moveToNext()) && report_id <= MAX_SUPPORTED_EVENTS);
        mCount = cur.getCount();

        sendCalInfo(calArray);
        cur.close();
    }


    private void sendCalInfo(List<CalendarItemInfo> calArray) {
        NotificationApplication app = (NotificationApplication) mContext.getApplicationContext();

        // Lead time in milliseconds subtracted from each start for both the past-check and the
        // alarm time; -1 turns off alarm scheduling, but occurrences are still sent.
        long pre = app.getCalendarConf().getPreTime();
        List<PendingIntent> senders = app.getCalendarConf().getAlarms();
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Every alarm from the previous sync is cancelled before rebuilding, so removed or moved
        // events stop firing; the fresh list replaces the stored one further down.
        for (PendingIntent sender :
                senders) {
            alarmMgr.cancel(sender);
        }
        senders = new ArrayList<PendingIntent>();
        List<CalendarItemInfo> recurArray = new ArrayList<CalendarItemInfo>();

        for (CalendarItemInfo calInfo :
                calArray) {
            List<Date> recurs = calInfo.getRecurEvent();
            for (Date recur :
                    recurs) {
            	// When the stored end falls before this occurrence, the end is moved along with
            	// it: e.g. a daily 10:00–11:00 event gives its day-3 occurrence the end day 3 at
            	// 11:00; if the stored end is not after the start, the occurrence lasts one
            	// minute.
            	long end = calInfo.getEnd(); 
            	if(end< recur.getTime()){
            		end = recur.getTime() + (end > calInfo.getStart() ? end - calInfo.getStart() : INTERVAL_MINUTE);
	            }
            	
                CalendarItemInfo recurCal = new CalendarItemInfo(calInfo.getTitle(), recur, new Date(end), null);
                recurArray.add(recurCal);

            }
        }

        // Compares by sign instead of returning the long difference cast to int, which could
        // overflow and give the wrong order.
        Comparator<CalendarItemInfo> cmper = new Comparator<CalendarItemInfo>() {
            public int compare(CalendarItemInfo l, CalendarItemInfo r) {
                long ret = l.getStart() - r.getStart();
                if (ret > 0)
                    return 1;
                else if (ret < 0) {
                    return -1;
                }
                return 0;
            }
        };

        Collections.sort(recurArray, cmper);
        // Numbering starts at 1 because index 0 marks the placeholder; the index is also the
        // PendingIntent request code, so each alarm gets its own PendingIntent.
        int calIdx = 1;

        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Recurring occurrences are already limited to 20 days by getRecurEvent, so this 90-day
        // cutoff mostly limits one-off events.
        cal.add(Calendar.DAY_OF_MONTH, 90);
        long limit = cal.getTimeInMillis();


        // Occurrences skipped by the checks below still count toward the 20, so fewer than 20 may
        // be sent.
        for (int i = 0; i < recurArray.size() && i < MAX_SUPPORTED_EVENTS; ++i) {
            CalendarItemInfo calInfo = recurArray.get(i);
            if (calInfo.getStart() <= limit) {
                long dtstart = calInfo.getStart() - pre;
                Date startTime = new Date(dtstart);
                // An occurrence whose reminder time has passed is skipped completely: with a
                // 10-minute lead, an event at 10:05 seen at 10:00 has a reminder at 9:55 and is
                // neither sent nor scheduled.
                if (!now.after(startTime)) {

                    calInfo.index = calIdx++;

                    // The immediate message is marked ADDED; the alarm payload below carries the
                    // same start but is marked REPORT.
                    BtSmsService.sendMessage(mContext, calInfo.toJson(CalendarItemInfo.ADDED, null));
	                if (-1L != pre) {
	                    Intent intent = new Intent(EVENT_SYNC);
	                    String s = calInfo.toJson(CalendarItemInfo.REPORT, new Date(calInfo.getStart()));
	                    intent.putExtra("CALJSON", s);
	                    PendingIntent sender = PendingIntent.getBroadcast(mContext,
	                            calInfo.index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	                    // RTC_WAKEUP fires at wall-clock time dtstart and wakes the device;
	                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
	                    // that has the same request code.
	                    alarmMgr.set(AlarmManager.RTC_WAKEUP, dtstart, sender);
	                    senders.add(sender);
	                }
                }
            }
        }

        // Stored so the next sync can cancel exactly these alarms.
        app.getCalendarConf().putAlarms(senders);

        // calIdx still at 1 means no occurrence was sent.
        if (calIdx == 1) {
            reportNonCalendarEvent();
        }


    }

    /**
     * Sends a placeholder with an empty title, start and end both set to now, and index 0.
     */
    private void reportNonCalendarEvent() {
        CalendarItemInfo calInfo = new CalendarItemInfo("", new Date(), new Date(), "");
        calInfo.index = 0;
        BtSmsService.sendMessage(mContext, calInfo.toJson(CalendarItemInfo.ADDED, null));

    }

    public void syncCalendarEvents() {
        syncLatestEvents(mCr, mContext);
    }

    // Returns false when the recurrence rule cannot be parsed.
    private boolean isCorrectRule(String rule) {
        boolean result = true;
        // The epoch date only acts as a start for the parse; pulling the first element forces the
        // rule to be evaluated, and only a ParseException counts as failure.
        org.joda.time.LocalDate localDate = new org.joda.time.LocalDate(0);
        try {
            Iterable<org.joda.time.LocalDate> localDateIterable
                    = LocalDateIteratorFactory.createLocalDateIterable("RRULE:" + rule, localDate, true);

            Iterator<org.joda.time.LocalDate> iterator = localDateIterable.iterator();
            if (iterator.hasNext()) {
                iterator.next();
            }
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

	
	
}
