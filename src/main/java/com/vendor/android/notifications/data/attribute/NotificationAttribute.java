/*
 * Parcels one attribute id and its bytes, an int followed by a byte array. The Parcel constructor
 * reads them back in that order through the public constructor.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One requested attribute of a notification: its id and its bytes, null when it has no value.
 */
public class NotificationAttribute implements Parcelable {
    public int id;
    public byte[] value;

    public NotificationAttribute(int id, byte[] value) {
        this.id = id;
        this.value = value;
    }

    protected NotificationAttribute(Parcel in) {
        this(in.readInt(), in.createByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        // writeByteArray accepts null, and createByteArray then returns null. This keeps the
        // no-value case distinct from an empty array.
        parcel.writeByteArray(value);
    }

    public static final Creator<NotificationAttribute> CREATOR = new Creator<NotificationAttribute>() {
        @Override
        public NotificationAttribute createFromParcel(Parcel in) {
            return new NotificationAttribute(in);
        }

        @Override
        public NotificationAttribute[] newArray(int size) {
            return new NotificationAttribute[size];
        }
    };
}
