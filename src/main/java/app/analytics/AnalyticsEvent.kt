/*
 * Lists the events the app reports, pairing each with an EventCategory and a description string.
 * Analytics takes the event name from the category. It sends the description as a parameter value,
 * or as the parameter key for toggle and permission events. For USER_PROPERTY entries the
 * description is the property name. The typed Analytics calls accept only entries of their own
 * category, while plain logEvent takes any.
 */
package app.analytics

enum class AnalyticsEvent(
    val category: EventCategory,
    val description: String
) {
    /**
     * Through Analytics.logEvent, SCREEN_WORLD_CLOCK logs "Screen_Access" with description =
     * "World_Clock".
     */
    SCREEN_SHOP(EventCategory.SCREEN_ACCESS, "Shop"),
    SCREEN_NOTIFICATION(EventCategory.SCREEN_ACCESS, "Notification"),
    SCREEN_ACTIVITY(EventCategory.SCREEN_ACCESS, "Activity"),
    SCREEN_WORLD_CLOCK(EventCategory.SCREEN_ACCESS, "World_Clock"),
    SCREEN_SETTINGS(EventCategory.SCREEN_ACCESS, "Settings"),
    SCREEN_HELP(EventCategory.SCREEN_ACCESS, "Help"),
    SCREEN_USER_GUIDE(EventCategory.SCREEN_ACCESS, "User_Guide"),

    LOGIN_HPID(EventCategory.LOGIN, "Hp_Id"),
    LOGIN_FACEBOOK(EventCategory.LOGIN, "Facebook"),
    LOGIN_GOOGLE(EventCategory.LOGIN, "Google"),
    LOGIN_SIGN_OUT(EventCategory.LOGIN, "Sign_Out"),

    WATCH_DISCONNECTION(EventCategory.WATCH, "Disconnection"),
    WATCH_RECONNECTION(EventCategory.WATCH, "Reconnection"),
    WATCH_REMOVED(EventCategory.WATCH, "Removed"),
    WATCH_BAD_MODEL(EventCategory.WATCH, "Bad_Model"),
    WATCH_BT_ERROR_133(EventCategory.WATCH, "Bluetooth_Error133"),
    WATCH_FIRMWARE_UPDATE_START(EventCategory.WATCH, "Firmware_Update_Start"),
    WATCH_FIRMWARE_UPDATE_FAILURE(EventCategory.WATCH, "Firmware_Update_Fail"),

    /**
     * These nine entries are the only ones that pass logFeatureToggle's check; each description
     * becomes the parameter key, with "On" or "Off" as the value.
     */
    FEATURE_ACTIVITY(EventCategory.FEATURE_TOGGLE, "Activity_Tracking"),
    FEATURE_SILENCE_WATCH(EventCategory.FEATURE_TOGGLE, "Silence_Watch"),
    FEATURE_NOTIFICATION_CALLS(EventCategory.FEATURE_TOGGLE, "Calls_Notification"),
    FEATURE_NOTIFICATION_CALENDAR(EventCategory.FEATURE_TOGGLE, "Calendar_Notification"),
    FEATURE_NOTIFICATION_MESSAGING(EventCategory.FEATURE_TOGGLE, "Messaging_Notification"),
    FEATURE_NOTIFICATION_EMAIL(EventCategory.FEATURE_TOGGLE, "Email_Notification"),
    FEATURE_NOTIFICATION_SOCIAL(EventCategory.FEATURE_TOGGLE, "Social_Notification"),
    FEATURE_NOTIFICATION_OTHER(EventCategory.FEATURE_TOGGLE, "Other_Notification"),
    FEATURE_FAVORITE_CONTACTS(EventCategory.FEATURE_TOGGLE, "Favorite_Contacts"),

    WORLD_CLOCK_LOCATION_CREATED(EventCategory.WORLD_CLOCK, "Location_Created"),
    WORLD_CLOCK_LOCATION_DELETED(EventCategory.WORLD_CLOCK, "Location_Deleted"),
    WORLD_CLOCK_LOCATION_REARRANGED(EventCategory.WORLD_CLOCK, "Location_Rearranged"),

    /**
     * These are accepted by logPermissionEvent, which stores the permission's name under the
     * description. For example, PERMISSION_DENIED logs "Permission_Asking" with Denied = that
     * name.
     */
    PERMISSION_GRANTED(EventCategory.PERMISSION, "Granted"),
    PERMISSION_DENIED(EventCategory.PERMISSION, "Denied"),
    PERMISSION_SETTINGS_ALERT(EventCategory.PERMISSION, "Settings Alert"),

    /**
     * setUserProperty requires one of these and names the property after its description.
     */
    USER_PROPERTY_WATCH_MODEL(EventCategory.USER_PROPERTY, "watch_model"),
    USER_PROPERTY_WATCH_SERIAL(EventCategory.USER_PROPERTY, "watch_serial"),
    USER_PROPERTY_WATCH_MCU_VERSION(EventCategory.USER_PROPERTY, "watch_mcu_version"),
    USER_PROPERTY_WATCH_DFU_VERSION(EventCategory.USER_PROPERTY, "watch_dfu_version"),
    USER_PROPERTY_WATCH_IDENTIFIER(EventCategory.USER_PROPERTY, "watch_identifier"),

    /**
     * Of Analytics' calls, only the plain logEvent accepts this entry, since no typed call checks
     * for ERROR.
     */
    ERROR_SERIAL_NUMBER(EventCategory.ERROR, "No_Watch_Serial_Number")
}
