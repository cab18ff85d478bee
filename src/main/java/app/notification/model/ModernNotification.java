/*
 * Reads visibility, key, title and category straight from the wrapped status bar notification,
 * adding these to the extras-based text it inherits. Platform constants are mapped to small fixed
 * integer codes, with 255 for anything it does not recognise. These entries always report
 * themselves as not clearable.
 */
package app.notification.model;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public class      ModernNotification extends ExtrasNotification {

    public ModernNotification(StatusBarNotification sbn) {
        super(sbn);
    }

    @Override
    public int getVisibility() {
        // Public maps to 1, private to 2 and secret to 3; any other value falls through to 255.
        switch (statusBarNotification.getNotification().visibility) {
            case Notification.VISIBILITY_PUBLIC:  return 1;
            case Notification.VISIBILITY_PRIVATE: return 2;
            case Notification.VISIBILITY_SECRET:  return 3;
            default :                             return 0xFF;
        }
    }

    @Override
    public String getKey() {
        return statusBarNotification.getKey();
    }

    @Override
    public  String getTitle() {
        return ( getExtras().get(Notification.EXTRA_TITLE) !=  null) ? getExtras().get(Notification.EXTRA_TITLE).toString() : null;
    }

    @Override
    public int getCategory() {
        // A switch on a null String throws NullPointerException, so a missing category is answered
        // with 255 before the switch runs.
        if (statusBarNotification.getNotification().category == null)
            return 0xFF;

        // Codes run from 1 to 14 in the listed order. For example, a message category gives 6, and
        // any category string that is not listed gives 255.
        switch (statusBarNotification.getNotification().category) {
            case Notification.CATEGORY_ALARM:         return 1;
            case Notification.CATEGORY_CALL:          return 2;
            case Notification.CATEGORY_EMAIL:         return 3;
            case Notification.CATEGORY_ERROR:         return 4;
            case Notification.CATEGORY_EVENT:         return 5;
            case Notification.CATEGORY_MESSAGE:       return 6;
            case Notification.CATEGORY_PROGRESS:      return 7;
            case Notification.CATEGORY_PROMO:         return 8;
            case Notification.CATEGORY_RECOMMENDATION:return 9;
            case Notification.CATEGORY_SERVICE:       return 10;
            case Notification.CATEGORY_SOCIAL:        return 11;
            case Notification.CATEGORY_STATUS:        return 12;
            case Notification.CATEGORY_SYSTEM:        return 13;
            case Notification.CATEGORY_TRANSPORT:     return 14;
            default:                                  return 0xFF;
        }
    }

    @Override
    public boolean isClearable() {
        return false;
    }
}
