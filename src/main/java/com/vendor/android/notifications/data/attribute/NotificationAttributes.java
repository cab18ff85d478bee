/*
 * Parcels a notification id followed by a typed list of attributes. Because writeTypedList and
 * createTypedArrayList keep element order, the receiver sees the attributes in the same sequence
 * the sender put them in.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The attributes the watch asked for, in request order, keyed by the notification's id.
 */
public class NotificationAttributes implements Parcelable {
    public int notificationId;
    public List<NotificationAttribute> attributes;

    public NotificationAttributes(int notificationId, List<NotificationAttribute> attributes) {
        this.notificationId = notificationId;
        this.attributes = attributes;
    }

    protected NotificationAttributes(Parcel in) {
        this(in.readInt(), in.createTypedArrayList(NotificationAttribute.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(notificationId);
        // The list follows the id, which matches the Parcel constructor's reads. A null list is
        // written as a null marker and comes back as null, not as an empty list.
        parcel.writeTypedList(attributes);
    }

    public static final Creator<NotificationAttributes> CREATOR = new Creator<NotificationAttributes>() {
        @Override
        public NotificationAttributes createFromParcel(Parcel in) {
            return new NotificationAttributes(in);
        }

        @Override
        public NotificationAttributes[] newArray(int size) {
            return new NotificationAttributes[size];
        }
    };
}
