/*
 * Holds a time setting as whole epoch seconds and a raw zone offset counted in quarter hours,
 * built from a calendar and a time zone.
 */
package app.device.cmd;

import device.command.ByteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeConfig extends BaseObj {
    public long epochSeconds; // seconds since the epoch
    public int zoneOffset;    // raw time zone offset in 15-minute units

    public TimeConfig() {
        epochSeconds = 0L;
        zoneOffset = 0;
    }

    public TimeConfig(Calendar c, TimeZone tz) {
        Date d = c.getTime();
        epochSeconds = d.getTime() / 1000L;
        // getRawOffset leaves out daylight saving; e.g. +5:30 is 19,800,000 ms, and dividing by
        // 900,000 gives 22.
        zoneOffset = tz.getRawOffset() / (15*60*1000);
    }

    @Override
    public String toString() {
        String description;
        if (success) {
            String time = ByteUtils.formatTime(epochSeconds * 1000L);
            // Turns quarter hours back into minutes: 22 gives 330, printed as "+5:30".
            int utc = zoneOffset * (15*60*1000) / (60*1000);
            String zone = String.format("%+02d:%02d", (utc/60), Math.abs(utc%60));
            description = String.format("TimeConfig(%d=%s, %d=%s)", epochSeconds, time, zoneOffset, zone);
        } else {
            description = super.toString();
        }
        return description;
    }
}
