/*
 * Placeholder notification with fixed, empty values: no text, no package, zero time, priority and
 * category, a single fixed key and an empty action list. Its only mutable value is state, which
 * setState stores and getState returns. It can be written to a Parcel and counts as a surrogate.
 */
package app.notification.model;

import android.os.Parcel;
import android.os.Parcelable;

public class      NullNotification implements NotificationInfo, Parcelable {

    public int state;


    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getSubText() {
        return null;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public NotificationAction[] getActions() {
        return new NotificationAction[0];
    }

    @Override
    public boolean isClearable() {
        return true;
    }

    @Override
    public int getVisibility() {
        return 1;
    }

    @Override
    public String getKey() {
        // Every instance returns this same key, so two placeholders cannot be told apart by key.
        return "null00";
    }

    @Override
    public int getNumber() {
        return 1;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public int getCategory() {
        return 0;
    }

    @Override
    public String[] getPeople() {
        return new String[0];
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes a leading null string, then package, title, text, sub-text, time, priority and a
        // trailing 0. Anything that reads this Parcel must consume the values in exactly this
        // order and type.
        parcel.writeString(null);
        parcel.writeString(getPackageName());
        parcel.writeString(getTitle());
        parcel.writeString(getText());
        parcel.writeString(getSubText());
        parcel.writeLong(getTime());
        parcel.writeInt(getPriority());
        parcel.writeInt(0);
    }

    @Override
    public boolean isSurrogate() {
        return true;
    }
}
