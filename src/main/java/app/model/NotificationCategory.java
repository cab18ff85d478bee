/*
 * Eight notification categories whose codes 0 to 7 follow declaration order; fromCode maps a code
 * back, returning null outside that range, and toString gives a display name.
 */
package app.model;

public enum NotificationCategory {

    /**
     * 0 - Call
     */
    CALL(0),
    /**
     * 1 - Calendar
     */
    CALENDAR(1),
    /**
     * 2 - Email
     */
    EMAIL(2),
    /**
     * 3- Messaging
     */
    MESSAGING(3),
    /**
     * 4 - Others
     */
    OTHERS(4),
    /**
     * 5 - Social
     */
    SOCIAL(5),
    /**
     * 6 - Favorite group
     */
    FAVORITES(6),
    /**
     * 7 - styleContent
     */
    STYLE_CONTENT(7);


    public final int code;

    NotificationCategory(final int code) {
        this.code = code;
    }

    /**
     * Overriding toString changes printing and concatenation only; name() and valueOf still use
     * the constant names, e.g. "OTHERS", not "Other".
     */
    @Override
    public String toString() {
        switch (this) {
            case CALL:
                return "Call";
            case CALENDAR:
                return "Calendar";
            case EMAIL:
                return "Email";
            case MESSAGING:
                return "Messaging";
            case OTHERS:
                return "Other";
            case SOCIAL:
                return "Social";
            case FAVORITES:
                return "Favorite";
            default:
                // Only STYLE_CONTENT reaches this branch, so its toString is null and string
                // concatenation shows "null".
                return null ;
        }
    }

    /**
     * Each case must match the constructor codes above; a new constant needs a case here too.
     */
    public static NotificationCategory fromCode(final int code) {
        switch (code) {
            case 0:
                return CALL;
            case 1:
                return CALENDAR;
            case 2:
                return EMAIL;
            case 3:
                return MESSAGING;
            case 4:
                return OTHERS;
            case 5:
                return SOCIAL;
            case 6:
                return FAVORITES;
            case 7:
                return STYLE_CONTENT;
            default:
                return null;
        }
    }

}
