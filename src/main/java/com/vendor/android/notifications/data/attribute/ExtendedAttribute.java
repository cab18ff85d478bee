/*
 * Moves one attribute id and its raw bytes through a Parcel. It writes an int and then a byte
 * array, and the Parcel constructor reads them back in that same order.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One extended attribute (id 1 is the favourite contact's weight) and its bytes.
 */
public class ExtendedAttribute implements Parcelable {
    public int id;
    public byte[] value;

    public ExtendedAttribute(int id, byte[] value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Delegates to the public constructor. A null array written by writeByteArray comes back as
     * null from createByteArray, so a missing value survives the round trip.
     */
    protected ExtendedAttribute(Parcel in) {
        this(in.readInt(), in.createByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeByteArray(value);
    }

    public static final Creator<ExtendedAttribute> CREATOR = new Creator<ExtendedAttribute>() {
        @Override
        public ExtendedAttribute createFromParcel(Parcel in) {
            return new ExtendedAttribute(in);
        }

        @Override
        public ExtendedAttribute[] newArray(int size) {
            return new ExtendedAttribute[size];
        }
    };
}
