/*
 * Parcels an action's id and label as an int and then a string. The protected Parcel constructor
 * passes those two reads, in the same order, to the public constructor.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action the watch can trigger on a notification: its index and label.
 */
public class NotificationActionItem implements Parcelable {
    public int id;
    public String label;

    public NotificationActionItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    protected NotificationActionItem(Parcel in) {
        this(in.readInt(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's reads. A null label is written and read
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(label);
    }

    public static final Creator<NotificationActionItem> CREATOR = new Creator<NotificationActionItem>() {
        @Override
        public NotificationActionItem createFromParcel(Parcel in) {
            return new NotificationActionItem(in);
        }

        @Override
        public NotificationActionItem[] newArray(int size) {
            return new NotificationActionItem[size];
        }
    };
}
