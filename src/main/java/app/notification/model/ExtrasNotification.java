/*
 * Reads text, sub-text and people from the notification's extras Bundle, which the parent fetches
 * by reflection on each call. A value that is present becomes a String through toString, or is
 * cast to a String array for people. An absent key gives null for text and an empty array for
 * people.
 */
package app.notification.model;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public class  ExtrasNotification extends StatusBarNotificationInfo {

    public ExtrasNotification(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    public String getText() {
        return ( getExtras().get(Notification.EXTRA_TEXT) !=  null) ? getExtras().get(Notification.EXTRA_TEXT).toString() : null;
    }

    @Override
    public String getSubText() {
        return ( getExtras().get(Notification.EXTRA_SUB_TEXT) !=  null) ? getExtras().get(Notification.EXTRA_SUB_TEXT).toString() : null;
    }

    @Override
    public String[] getPeople() {
        return getExtras().get(Notification.EXTRA_PEOPLE) !=  null ? (String[])(getExtras().get(Notification.EXTRA_PEOPLE)) : new String[0];
    }

}
