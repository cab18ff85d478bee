/*
 * Root of the parcelable extended-attribute tree: a notification id, then a typed list of groups,
 * each of which parcels its own attributes. A single createTypedArrayList call with the group
 * CREATOR rebuilds the whole nested structure.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The extended attribute groups of a notification, keyed by its id.
 */
public class ExtendedAttributes implements Parcelable {
    public int notificationId;
    public List<ExtendedAttributeGroup> groups;

    public ExtendedAttributes(int notificationId, List<ExtendedAttributeGroup> groups) {
        this.notificationId = notificationId;
        this.groups = groups;
    }

    protected ExtendedAttributes(Parcel in) {
        this(in.readInt(), in.createTypedArrayList(ExtendedAttributeGroup.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The id must come before the list to match the Parcel constructor. A null groups list is
        // written as a null marker, and createTypedArrayList turns it back into null.
        parcel.writeInt(notificationId);
        parcel.writeTypedList(groups);
    }

    public static final Creator<ExtendedAttributes> CREATOR = new Creator<ExtendedAttributes>() {
        @Override
        public ExtendedAttributes createFromParcel(Parcel in) {
            return new ExtendedAttributes(in);
        }

        @Override
        public ExtendedAttributes[] newArray(int size) {
            return new ExtendedAttributes[size];
        }
    };
}
