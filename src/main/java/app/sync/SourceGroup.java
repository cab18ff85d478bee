package app.sync;

import app.model.NotificationCategory;

/**
 * The groups of notification sources the settings screens switch and give priorities to. The
 * three call groups split CALL into all calls, incoming and missed calls.
 */
public enum SourceGroup {
    AllCall, IncomingCall, MissedCall, Messaging, Calendar, Favorites, Email, Social, Others;

    /**
     * The group a notification category stands for, with CALL as AllCall. Null for a category
     * without one.
     */
    public static SourceGroup fromCategory(NotificationCategory category) {
        if (category == null) {
            return null;
        }
        switch (category) {
            case CALL:
                return AllCall;
            case CALENDAR:
                return Calendar;
            case EMAIL:
                return Email;
            case MESSAGING:
                return Messaging;
            case OTHERS:
                return Others;
            case SOCIAL:
                return Social;
            case FAVORITES:
                return Favorites;
            default:
                return null;
        }
    }
}
