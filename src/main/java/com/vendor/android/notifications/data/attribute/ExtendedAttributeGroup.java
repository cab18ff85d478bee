/*
 * Parcels a group id followed by its attribute list. The list goes out through writeTypedList and
 * comes back through ExtendedAttribute.CREATOR, so each element is rebuilt by ExtendedAttribute's
 * own Parcel constructor.
 */
package com.vendor.android.notifications.data.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One group of extended attributes (group 1 holds the favourite contact's weight).
 */
public class ExtendedAttributeGroup implements Parcelable {
    public int id;
    public List<ExtendedAttribute> attributes;

    public ExtendedAttributeGroup(int id, List<ExtendedAttribute> attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    protected ExtendedAttributeGroup(Parcel in) {
        // Reads the int first and the list second, mirroring writeToParcel. Swapping either side
        // would misread every later byte of the parcel.
        this(in.readInt(), in.createTypedArrayList(ExtendedAttribute.CREATOR));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeTypedList(attributes);
    }

    public static final Creator<ExtendedAttributeGroup> CREATOR = new Creator<ExtendedAttributeGroup>() {
        @Override
        public ExtendedAttributeGroup createFromParcel(Parcel in) {
            return new ExtendedAttributeGroup(in);
        }

        @Override
        public ExtendedAttributeGroup[] newArray(int size) {
            return new ExtendedAttributeGroup[size];
        }
    };
}
