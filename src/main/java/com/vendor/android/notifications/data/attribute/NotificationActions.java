/*
 * Parcels a notification id followed by its action items. writeTypedList on one side and
 * createTypedArrayList with NotificationActionItem.CREATOR on the other keep the list's order and
 * rebuild each item through its own Parcel constructor.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The actions of a notification, keyed by its id.
 */
public class NotificationActions implements Parcelable {
    public int notificationId;
    public List<NotificationActionItem> actions;

    public NotificationActions(int notificationId, List<NotificationActionItem> actions) {
        this.notificationId = notificationId;
        this.actions = actions;
    }

    protected NotificationActions(Parcel in) {
        this(in.readInt(), in.createTypedArrayList(NotificationActionItem.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The int comes first, then the list, which is the order the Parcel constructor expects. A
        // null actions list round-trips as null rather than as an empty list.
        parcel.writeInt(notificationId);
        parcel.writeTypedList(actions);
    }

    public static final Creator<NotificationActions> CREATOR = new Creator<NotificationActions>() {
        @Override
        public NotificationActions createFromParcel(Parcel in) {
            return new NotificationActions(in);
        }

        @Override
        public NotificationActions[] newArray(int size) {
            return new NotificationActions[size];
        }
    };
}
