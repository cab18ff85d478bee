/*
 * Holds column-name arrays for calendar, event and reminder queries and takes a ContentResolver
 * from the Context given to the constructor. A null Context is only logged, and the resolver is
 * left null.
 */
package calendar.access;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import app.util.LogHelper;
import calendar.repository.CalendarRepository;

public class CalendarAccess implements CalendarRepository {
    public static final String[] calendarProjection = {"_id", "account_name", "account_type", "calendar_displayName", "ownerAccount", "visible"};
    public static final String[] eventProjection = {"_id", "eventStatus", "begin", "end", "event_id", "title", "eventLocation", "eventTimezone", "description", "calendar_id", "calendar_displayName"};
    public static final String[] reminderProjection = {"event_id", "minutes", "method"};
    public ContentResolver resolver;

    public CalendarAccess(Context context) {
        // Without a Context there is no resolver, so callers must check resolver before any query.
        if (context == null) {
            Log.e("CalendarAccess", "initialize.aContext.null");
            return;
        }
        this.resolver = context.getContentResolver();
        LogHelper.newBuilder("initialize.mCalendarResolver = ").append(this.resolver).toString();
    }
}
