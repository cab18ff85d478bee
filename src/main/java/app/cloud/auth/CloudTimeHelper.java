package app.cloud.auth;

import app.cloud.request.GetNodeRequest;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds the world-clock search's current request (so a search can cancel it) and turns the date
 * fields of its reply into milliseconds.
 */
public class CloudTimeHelper {

    public GetNodeRequest request;

    /**
     * The fields read as a UTC time, month 1 to 12: (2024, 3, 31, 2, 0, 0) gives 2024-03-31T02:00Z.
     * The reply gives local wall-clock times; WorldClockDto takes the offsets off.
     */
    public long toMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
