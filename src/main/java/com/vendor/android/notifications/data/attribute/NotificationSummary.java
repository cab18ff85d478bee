/*
 * Moves seven int fields through a Parcel in one fixed order, declaration order, in both
 * directions. hashCode covers the same fields as equals, so summaries can serve as hash keys or
 * set members. Any new field has to be added to the constructor, the Parcel constructor,
 * writeToParcel, equals and hashCode together.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * What the watch learns of a notification when it is posted, updated or removed. ListenerService
 * builds it and GattServerManager writes it as the 13-byte summary record. Two summaries are equal
 * when all seven fields are, which is how an update is told from a repeat.
 */
public class NotificationSummary implements Parcelable {
    public int notificationId;
    public int timestamp;
    public int category;
    public int number;
    public int priority;
    public int visibility;
    public int flags;

    public NotificationSummary(int notificationId, int timestamp, int category, int number, int priority,
                               int visibility, int flags) {
        this.notificationId = notificationId;
        this.timestamp = timestamp;
        this.category = category;
        this.number = number;
        this.priority = priority;
        this.visibility = visibility;
        this.flags = flags;
    }

    protected NotificationSummary(Parcel in) {
        // Java evaluates arguments left to right, so the seven readInt calls fill the parameters
        // in declaration order, notificationId first and flags last, just as writeToParcel writes
        // them.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false without a separate
        // check.
        if (!(o instanceof NotificationSummary)) {
            return false;
        }
        NotificationSummary other = (NotificationSummary) o;
        return notificationId == other.notificationId && timestamp == other.timestamp
                && category == other.category && number == other.number && priority == other.priority
                && visibility == other.visibility && flags == other.flags;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the seven ints into an array and combines them. Two summaries that
        // equals accepts always get the same hash.
        return Objects.hash(notificationId, timestamp, category, number, priority, visibility, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must stay in step with the Parcel constructor; moving any one of these writes
        // would shift every field after it.
        parcel.writeInt(notificationId);
        parcel.writeInt(timestamp);
        parcel.writeInt(category);
        parcel.writeInt(number);
        parcel.writeInt(priority);
        parcel.writeInt(visibility);
        parcel.writeInt(flags);
    }

    public static final Creator<NotificationSummary> CREATOR = new Creator<NotificationSummary>() {
        @Override
        public NotificationSummary createFromParcel(Parcel in) {
            return new NotificationSummary(in);
        }

        @Override
        public NotificationSummary[] newArray(int size) {
            return new NotificationSummary[size];
        }
    };
}
