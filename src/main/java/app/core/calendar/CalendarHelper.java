package app.core.calendar;

import android.content.Context;

import calendar.access.CalendarAccess;

/**
 * Holds the service's access to the calendar provider, through which calendar sync reads the
 * coming events and their reminders.
 */
public class CalendarHelper {
    public CalendarAccess calendarAccess;

    public CalendarHelper(Context context) {
        calendarAccess = new CalendarAccess(context);
    }
}
