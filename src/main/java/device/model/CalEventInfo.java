/*
 * Value object for one calendar event, passed between Android components as a Parcelable. equals
 * and hashCode use the same eleven fields and leave out calendarId. The parcel form omits sourceId
 * and calendarId as well, so they read back as 0. toString gives a one-line text form for logging.
 */
package device.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class CalEventInfo implements Parcelable {
    /**
     * Recreates instances through the Parcel constructor, which must read fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<CalEventInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public CalEventInfo createFromParcel(Parcel in) {
            return new CalEventInfo(in);
        }

        @Override
        public CalEventInfo[] newArray(int size) {
            return new CalEventInfo[size];
        }
    };
    public long sourceId = 0;
    public String sourceKey = "";
    public long eventId = 0;
    public long calendarId = 0;
    public int status = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int alertMinutes = 0;
    public String title = "";
    public String note = "";
    public String timeZone = "";
    public String place = "";

    public CalEventInfo() {
    }

    /**
     * Null-safe string equality: true when both are null or both are equal, false when only one is
     * null.
     */
    public static boolean stringsEqual(String str1, String str2) {
        return (str1 == null && str2 == null) || !(str1 == null || str2 == null || !str1.equals(str2));
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so a subclass instance never equals a CalEventInfo.
        if (obj == null || CalEventInfo.class != obj.getClass()) {
            return false;
        }
        CalEventInfo that = (CalEventInfo) obj;
        return this.status == that.status && this.eventId == that.eventId && this.sourceId == that.sourceId && this.startTime == that.startTime && this.endTime == that.endTime && this.alertMinutes == that.alertMinutes && stringsEqual(this.sourceKey, that.sourceKey) && stringsEqual(this.title, that.title) && stringsEqual(this.note, that.note) && stringsEqual(this.timeZone, that.timeZone) && stringsEqual(this.place, that.place);
    }

    @Override
    public int hashCode() {
        // Boxes the same fields that equals compares, so equal objects hash alike; null strings
        // are accepted by Arrays.hashCode.
        return Arrays.hashCode(new Object[]{this.status, this.eventId, this.sourceId, this.startTime, this.endTime, this.alertMinutes, this.sourceKey, this.title, this.note, this.timeZone, this.place});
    }

    @Override
    public String toString() {
        String ret = String.format("%s(Event=%d/%d, Source=%d=%s, Status=%d, Start=%d, End=%d, Alert=%d, Title=%s, Place=%s, Note=%s, TimeZone=%s)", "CalEventInfo", Long.valueOf(this.eventId), Long.valueOf(this.calendarId), Long.valueOf(this.sourceId), this.sourceKey, Integer.valueOf(this.status), Long.valueOf(this.startTime), Long.valueOf(this.endTime), Integer.valueOf(this.alertMinutes), this.title, this.place, this.note, this.timeZone);
        // Newlines in any text field are escaped, so the result always stays on one line.
        return ret.replace("\n", "\\n");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(this.status);
        dest.writeLong(this.eventId);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.alertMinutes);
        dest.writeString(this.sourceKey);
        dest.writeString(this.title);
        dest.writeString(this.note);
        dest.writeString(this.timeZone);
        dest.writeString(this.place);
    }

    /**
     * String fields read here are null if null was written, unlike the "" defaults set by the
     * no-arg constructor.
     */
    public CalEventInfo(Parcel in) {
        this.status = in.readInt();
        this.eventId = in.readLong();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.alertMinutes = in.readInt();
        this.sourceKey = in.readString();
        this.title = in.readString();
        this.note = in.readString();
        this.timeZone = in.readString();
        this.place = in.readString();
    }
}
