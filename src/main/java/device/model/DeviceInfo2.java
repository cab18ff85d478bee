/*
 * Parcelable holder for a device's name, address, version, serial number, timestamp and two
 * Boolean flags. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package device.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo2 implements Parcelable {
    public static final Parcelable.Creator<DeviceInfo2> CREATOR = new Parcelable.Creator() {
        @Override
        public DeviceInfo2 createFromParcel(Parcel source) {
            return new DeviceInfo2(source);
        }

        @Override
        public DeviceInfo2[] newArray(int size) {
            return new DeviceInfo2[size];
        }
    };
    public String address;
    public Boolean connected;
    public Boolean enabled;
    public String name;
    public String serialNumber;
    public long timestamp;
    public String version;

    public DeviceInfo2() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.version);
        dest.writeLong(this.timestamp);
        dest.writeString(this.serialNumber);
        // Both flags are unboxed here, so enabled and connected must be set before parcelling;
        // each is sent as one byte, 1 for true and 0 for false.
        dest.writeByte(this.enabled.booleanValue() ? (byte) 1 : (byte) 0);
        dest.writeByte(this.connected.booleanValue() ? (byte) 1 : (byte) 0);
    }

    /**
     * Any nonzero flag byte reads back as true; the no-arg constructor, by contrast, leaves both
     * flags null.
     */
    public DeviceInfo2(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.version = in.readString();
        this.timestamp = in.readLong();
        this.serialNumber = in.readString();
        this.enabled = in.readByte() != 0;
        this.connected = in.readByte() != 0;
    }
}
