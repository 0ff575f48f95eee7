/*
 * Reads the device calendar through the calendar content provider and turns events, attendees and
 * reminders into JSON for a web view. getDaysWithEvents queries a month's instances via
 * getEventsFromTo, splits each one into per-day keys built by makeKey and stores them in
 * m_month_events, which getEventsOnCurrentDay later reads, so that call must come first.
 * Separately, init stores a web view and a callback name, and startListener polls getEvent on a
 * timer, pushing the next upcoming reminded event to the callback only when it changes. getEvent
 * chains getReminders, getInstances and getEventTitleById to find that event.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WLCalendarManager {
    public static final String NO_CALENDAR_PERMISSION_ERROR_MESSAGE = "permissionError";
    private static final String TAG = "WLCalendarManager";
    /**
     * Polling period for startListener: 2 × 60000 ms, i.e. two minutes.
     */
    private final int TIMER_MILLISECONDS = 2 * 60000;

    // Keys of the JSON objects handed to the web view
    private final String EVENT_ID = "id";
    private final String NOTIFICATION_TIME = "notificationTime";
    private final String START = "start";
    private final String END = "end";
    private final String TITLE = "title";
    private final String LOCATION = "location";
    private final String IS_ALL_DAY = "isAllDay";
    private final String TIMEZONE = "timezone";
    private final String DESCRIPTION = "description";
    private final String NAME = "name";
    private final String EMAIL = "email";
    private final String ATTENDEES = "attendees";
    private final String IS_ORGANIZER = "isOrganizer";

    /**
     * Resolver and context are both taken from WLHost's application when this object is
     * constructed.
     */
    private final ContentResolver CONTENT_RESOLVER = WLHost.getInstance().getApplication().getContentResolver();
    private final Timer TIMER = new Timer();
    /**
     * A Handler built without a Looper argument binds to the constructing thread's Looper; timer
     * ticks are posted here so getEvent and the web view callback run on that thread rather than
     * on the Timer thread.
     */
    private Handler m_handler = new Handler();

    private String m_eventCalback = null;
    private WebView m_webView = null;

    /**
     * Last string sent to the callback; because it starts empty, an initial empty result is never
     * sent.
     */
    private String m_lastResult = "";

    private Context m_context = WLHost.getInstance().getApplication();
    /**
     * Day key to the events touching that day; null until getDaysWithEvents first runs, and
     * replaced by a new map on every call.
     */
    private HashMap<String, JSONArray> m_month_events = null;

    public WLCalendarManager()
    {
    }

    /**
     * Returns one entry per day that has at least one event, holding the millisecond time (as a
     * string) at which the last processed event touching that day falls on it. It also rebuilds
     * m_month_events. p_month is zero-based like Calendar.MONTH. A JSON error is printed and null
     * is returned.
     */
    public JSONArray getDaysWithEvents(int p_month, int p_year) throws SecurityException
    {
        try {

            //get year and month first day
            TimeZone timeZone = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(timeZone);
            cal.set(p_year, p_month, 1) ;
            Calendar nextMonth = Calendar.getInstance(timeZone);
            // Month index p_month+1 rolls over leniently, so month 11 gives the first day of month
            // 0 in the next year.
            nextMonth.set(p_year, p_month+1,1);
            // Day 0 resolves leniently to the last day of the previous month, so the query starts
            // a day early and catches events that begin just before the month. set() changes only
            // date fields, so both bounds keep the current time of day.
            cal.set(p_year ,p_month ,0) ;

            //get all events between this month and next
            JSONArray events = getEventsFromTo(cal.getTimeInMillis(), nextMonth.getTimeInMillis());
            JSONObject days = new JSONObject();
            m_month_events = new HashMap<String, JSONArray>();

            //store Days and Events in maps for later use
            for (int i = 0, length = events.length(); i < length; i++) {

                JSONObject event = (JSONObject) events.get(i);
                Calendar to = Calendar.getInstance(timeZone);
                Calendar from = Calendar.getInstance(timeZone);
                // Only events stored in the UTC zone are split by UTC days; every other event is
                // split by the device's default zone, whatever zone it was created in.
                if("UTC".equals(event.getString(TIMEZONE)))
                {
                    to = Calendar.getInstance(TimeZone.getTimeZone(event.getString(TIMEZONE)));
                    from = Calendar.getInstance(TimeZone.getTimeZone(event.getString(TIMEZONE)));
                }
                from.setTimeInMillis(event.getLong(START));
                to.setTimeInMillis(event.getLong(END));

                // Steps one day at a time from the start. For example, an event from 10:00 on day
                // 3 to 11:00 on day 4 gives keys for day 3 (10:00) and day 4 (10:00), then stops
                // at 10:00 on day 5. An event whose end equals its start adds no key.
                while(from.getTimeInMillis()<to.getTimeInMillis())
                {
                    final String key = makeKey(from);
                    // A repeated key overwrites the earlier value, so each day appears once in the
                    // result no matter how many events touch it.
                    days.put(key, from.getTimeInMillis());
                    if (m_month_events.containsKey(key) == false) {
                        m_month_events.put(key, new JSONArray());
                    }
                    // The same event object is shared by every day list it spans.
                    m_month_events.get(key).put(event);
                    from.add(Calendar.DATE, 1);
                }
            }

            // Add all days to a JSONArray as the return object
            final JSONArray daysArray = new JSONArray();
            final Iterator keys = days.keys();
            while(keys.hasNext()) {
                final String currentKey = keys.next().toString();
                // getString renders the stored long as its decimal string, so the returned array
                // holds strings, not numbers.
                final String timeInMillis = days.getString(currentKey);

                daysArray.put(timeInMillis);
            }

            return daysArray;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every instance, with recurrences expanded by the Instances URI, whose begin lies in
     * [prop_from, prop_to], earliest first. Each entry has start and end as long millis, attendees
     * attached, and all-day instances widened to cover their first day. A row that fails to
     * convert is logged and skipped. A missing calendar permission propagates from the query,
     * which sits outside the try.
     */
    public JSONArray getEventsFromTo(final long prop_from, final long prop_to) throws SecurityException
    {
        // Specify the date range you want to search for recurring
        // event instances
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
                .buildUpon();
        ContentUris.appendId(builder, prop_from);
        ContentUris.appendId(builder, prop_to);
        Uri uri =  builder.build();
        String[] projection = {CalendarContract.Instances.EVENT_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_TIMEZONE
        };
        // The URI already bounds instances by overlap; this extra filter keeps only those that
        // begin inside the range, so an event that started before prop_from is dropped.
        String selection = CalendarContract.Instances.BEGIN + ">=?"
                + " AND " + CalendarContract.Instances.BEGIN + "<=?";
        String[] selectionArgs = new String[]{
                String.valueOf(prop_from),
                String.valueOf(prop_to)
        };
        Cursor cursor = CONTENT_RESOLVER.query(uri, projection, selection, selectionArgs ,CalendarContract.Instances.DTSTART + " ASC");
        final JSONArray recurringEvents = new JSONArray();
        try {
            // Use the cursor to step through the recurring events
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    final JSONObject event = new JSONObject();
                    try {
                        // Column indexes follow the projection order: 0 id, 1 title, 2 begin, 3
                        // end, 4 description, 5 location, 6 all-day, 7 zone.
                        event.put(EVENT_ID, cursor.getString(0));
                        event.put(TITLE, cursor.getString(1));
                        // dt start comes from instance
                        event.put(DESCRIPTION, cursor.getString(4));
                        event.put(LOCATION, cursor.getString(5));
                        event.put(TIMEZONE, cursor.getString(7));
                        // One attendee query runs per instance row, so a recurring event's
                        // attendees are fetched once for each occurrence in the range.
                        event.put(ATTENDEES, getAttendees(cursor.getLong(0)));

                        long from = cursor.getLong(2);
                        long to = cursor.getLong(3);
                        // All-day instances are clamped to 00:00:00.000 through 23:59:59.999 of
                        // the begin day in the event's zone. An unknown zone ID makes TimeZone
                        // fall back to GMT, and a multi-day all-day event shrinks to its first
                        // day.
                        if(cursor.getInt(6)  == 1) {
                            TimeZone timeZone = TimeZone.getTimeZone(cursor.getString(7));
                            Calendar cal = Calendar.getInstance(timeZone);
                            cal.setTimeInMillis(from);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            from = cal.getTimeInMillis();
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            cal.set(Calendar.MILLISECOND, 999);
                            to = cal.getTimeInMillis();
                        }
                        event.put(START, from);
                        event.put(END, to);

                        recurringEvents.put(event);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        MCSLogger.log(TAG, "getEventsFromTo", e);
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return recurringEvents;
    }

    /**
     * Looks up the day list built by the latest getDaysWithEvents, with p_month zero-based. It
     * returns the stored array itself when the day has events, otherwise a new empty one.
     * getDaysWithEvents must have run first, because m_month_events starts as null.
     */
    public JSONArray getEventsOnCurrentDay(int p_year, int p_month, int p_day)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(p_year,p_month,p_day);
        String key = makeKey(cal);

        JSONArray events = new JSONArray();
        if(m_month_events.containsKey(key) == true)
        {
            return m_month_events.get(key);
        }
        return events;
    }

    /**
     * Lists an event's attendees as name, email and isOrganizer, which is true when the
     * relationship column equals RELATIONSHIP_ORGANIZER. An empty name is replaced by a contacts
     * lookup on the email. A null name stays null, and org.json's put with a null value leaves the
     * name key out.
     */
    @SuppressLint("InlinedApi")
    public JSONArray getAttendees(final long id) {
        final String[] projection = { CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP};
        final Cursor c = CalendarContract.Attendees.query(CONTENT_RESOLVER, id, projection);

        final JSONArray attendees = new JSONArray();
        if(c != null) {
            try {
                while(c.moveToNext()) {
                    final JSONObject attendee = new JSONObject();
                    try {
                        final String email = c.getString(1);
                        String name = c.getString(0);
                        if (name != null &&name.isEmpty())
                            name = searchContactByEmail(email);
                        attendee.put(NAME, name );

                        attendee.put(EMAIL, email);
                        attendee.put(IS_ORGANIZER, c.getInt(2) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                        attendees.put(attendee);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if(c != null)
                    c.close();
            }
        }

        return attendees;
    }

    /**
     * Returns, as a JSON string, the earliest instance from now onward of any event that has a
     * reminder, with its title added, or null when there is none. Here start and end are strings,
     * unlike the longs from getEventsFromTo. A permission failure in getReminders is thrown; one
     * inside getInstances is caught there and simply yields no event.
     */
    public String getEvent() throws SecurityException
    {
        long startTime = Calendar.getInstance().getTimeInMillis();
        // An open-ended upper bound, so every future instance qualifies.
        long endTime = Long.MAX_VALUE;
        JSONArray reminders = getReminders();
        JSONArray eventIDs = new JSONArray();
        int length = reminders.length();
        for(int i = 0; i < length; i++) {
            try {
                final JSONObject reminder = reminders.getJSONObject(i);
                // An event with several reminders adds its id several times; duplicates in the IN
                // list do not change the match.
                eventIDs.put(reminder.getString(EVENT_ID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray events = getInstances(eventIDs, startTime, endTime);

        JSONObject event = null;

        try {

            if (events.length() > 0) {
                // Instances come sorted by BEGIN ascending, so index 0 is the next one to start.
                event = events.getJSONObject(0);
                event.put(TITLE, getEventTitleById(event.getString(EVENT_ID)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(event != null)
            return event.toString();

        return null;
    }

    /**
     * One entry per reminder row, sorted by event id and then minutes, with minutes kept as a
     * string. A missing permission is thrown to the caller; any other failure is logged and whatever
     * was read so far is returned.
     */
    private JSONArray getReminders() throws SecurityException
    {
        final Uri uri = CalendarContract.Reminders.CONTENT_URI;
        final String[] projection = {
                CalendarContract.Reminders.EVENT_ID,
                CalendarContract.Reminders.MINUTES
        };
        final String selection = null;
        final String[] selectionArgs = null;
        final String sortOrder = CalendarContract.Reminders.EVENT_ID + ", " + CalendarContract.Reminders.MINUTES;
        final JSONArray reminders = new JSONArray();

        Cursor cursor = null;
        try
        {
            cursor = CONTENT_RESOLVER.query(uri, projection, selection, selectionArgs,  sortOrder);

            if(cursor != null) {
                int eventIDIndex = cursor.getColumnIndexOrThrow(CalendarContract.Reminders.EVENT_ID);
                int minutesIndex = cursor.getColumnIndexOrThrow(CalendarContract.Reminders.MINUTES);

                cursor.moveToFirst();
                // The count check stops an empty cursor before any read; the loop otherwise ends
                // through the moveToNext test at the bottom.
                while(cursor.getCount() > 0) {
                    final String eventID = cursor.getString(eventIDIndex);
                    final String minutes = cursor.getString(minutesIndex);

                    final JSONObject reminder = new JSONObject();
                    try {
                        reminder.put(EVENT_ID, eventID);
                        reminder.put(NOTIFICATION_TIME, minutes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    reminders.put(reminder);

                    // Continue iterating
                    if(!cursor.moveToNext())
                        break;
                }
            }
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, "event", e.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return reminders;
    }

    /**
     * Queries instances between startTime and endTime, limited to the given ids and to those
     * beginning at or after startTime, sorted by begin, with id, start and end read as strings.
     * Any failure, including a missing permission or a null cursor, is logged and returns what was
     * read so far, so the declared SecurityException does not leave this method.
     */
    private JSONArray getInstances(final JSONArray eventIDs, final long startTime, final long endTime) throws SecurityException
    {
        final Uri.Builder instancesUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(instancesUriBuilder, startTime);
        ContentUris.appendId(instancesUriBuilder, endTime);

        final Uri instancesUri = instancesUriBuilder.build();
        final String[] projection = {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END
        };
        String selection = null;
        if(eventIDs != null) {
            try {
                // The ids are written into the SQL text rather than passed as arguments, which is
                // why selectionArgs stays null.
                selection = "EVENT_ID IN (" + eventIDs.join(", ") + ")" + " AND " +
                            "BEGIN >= " + startTime;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String[] selectionArgs = null;
        final JSONArray events = new JSONArray();
        Cursor cursor = null;
        try
        {
            final String sortOrder =  CalendarContract.Instances.BEGIN + " ASC";
            cursor = CONTENT_RESOLVER.query(instancesUri, projection, selection, selectionArgs, sortOrder);

            int eventIDIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID);
            int startIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN);
            int endIndex = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END);

            cursor.moveToFirst();
            while(cursor.getCount() > 0) {
                final JSONObject event = new JSONObject();
                try {
                    final String eventID = cursor.getString(eventIDIndex);
                    final String start = cursor.getString(startIndex);
                    final String end = cursor.getString(endIndex);

                    event.put(EVENT_ID, eventID);
                    event.put(START, start);
                    event.put(END, end);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MCSLogger.log(MCSLogger.eError, "event", e.getMessage());
                }
                events.put(event);
                // Continue iterating
                if(!cursor.moveToNext())
                    break;
            }
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, "event", e.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return events;
    }

    /**
     * Returns the title of the event row with the given id, or null when no row matches or the
     * query fails.
     */
    private String getEventTitleById(final String eventID) {
        final Uri uri = CalendarContract.Events.CONTENT_URI;
        final String[] projection = {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE
        };
        final String selection = CalendarContract.Events._ID + " = ?";
        final String[] selectionArgs = new String[] {eventID};

        String title = null;

        Cursor cursor = null;
        try {
            cursor = CONTENT_RESOLVER.query(uri, projection, selection, selectionArgs, null);
            cursor.moveToFirst();
            int titleIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE);
            if(cursor.getCount() > 0)
                title = cursor.getString(titleIndex);
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, "event", e.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return title;
    }

    /**
     * True only after init has stored both a web view and a callback name.
     */
    public boolean isInit() {
        return m_eventCalback != null && m_webView != null;
    }

    public void init(final WebView view, final String callback) {
        m_webView = view;
        m_eventCalback = callback;
    }

    /**
     * Runs a first tick immediately and then one every TIMER_MILLISECONDS on the Timer thread;
     * each tick moves to m_handler's thread. m_webView and m_eventCalback are read at each tick,
     * so init should be called before the first result arrives.
     */
    public void startListener() {
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String event = null;
                        try {
                            event = getEvent();
                        } catch (SecurityException e) {
                            // A missing calendar permission is reported as
                            // {"error":"permissionError"} instead of an event.
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("error", NO_CALENDAR_PERMISSION_ERROR_MESSAGE);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            event = jsonObject.toString();
                        }
                        if (event == null) {
                            event = "";
                        }

                        // Only a change is delivered. The same upcoming event on consecutive ticks
                        // triggers one callback, and a switch to no event sends an empty string.
                        if (m_lastResult.equals(event) == false) {
                            WLJSCallbackRunner.executeCallbackFunction(m_webView, m_eventCalback, "", new String[]{event});
                            m_lastResult = event;
                        }

                    }
                });
            }
        }, 0, TIMER_MILLISECONDS);
    }

    /**
     * A cancelled java.util.Timer rejects new schedules with IllegalStateException, so
     * startListener cannot restart this instance.
     */
    public void stopListener() {
        TIMER.cancel();
    }

    /**
     * Keys use zero-based months without padding. For example, the fifth day of month index 0 in
     * year Y gives "Y-0-5". Only the date in the calendar's zone matters, not the time.
     */
    private String makeKey(Calendar p_Calendar)
    {
        return String.format("%d-%d-%d", p_Calendar.get(Calendar.YEAR), p_Calendar.get(Calendar.MONTH), p_Calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the display name of the last matching contact for the email. It returns null when
     * the email is null or empty, nothing matches, or the query fails; exceptions are logged.
     */
    private String searchContactByEmail(String p_email)
    {
        Uri uri = null;
        if(p_email == null || p_email.isEmpty() == true)return null;

        uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(p_email));

        String[] proj = new String[]{ContactsContract.Data.DISPLAY_NAME};
        Cursor cursor = null;
        String name = null;

        try {
            cursor = m_context.getContentResolver().query(uri, proj, null, null, null);

            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
        }
        catch (Exception e)
        {
            MCSLogger.log("WLCalendarManager", "searchForContactByEmail", e);
        }
        finally {
            if(cursor != null)cursor.close();;
        }
        return name;
    }

}
