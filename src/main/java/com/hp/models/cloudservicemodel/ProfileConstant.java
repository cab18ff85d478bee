/*
 * Central string and integer constants for cloud profile data (data types, scope names, record
 * field keys, status codes and preference keys), plus converters between the DataType and
 * DataScope enums and their strings. Each parse method is overloaded in both directions, so enum
 * to string to enum gives back the same member for every mapped value. Unmapped enums or strings
 * fall to the Undefined member or constant instead of failing. The time and term helpers treat
 * only positive timestamps and non-empty strings as valid. ProfileItem relies on these parsers
 * whenever its scope and data type are set from strings.
 */
package com.hp.models.cloudservicemodel;

public class ProfileConstant {

    // Data Type String
    public static final String sDataTypeTextPlain = "text/plain";
    /**
     * These are compile-time constants, which lets the parseDataType(String) switch use them as
     * case labels; changing one changes what that parser accepts.
     */
    public static final String sDataTypeAppJson = "application/json";
    public static final String sDataTypeScamallInteger = "scamall/integer";
    public static final String sDataTypeScamallFloat = "scamall/float";
    /**
     * No DataType member or parser case corresponds to this value, so parseDataType turns it into
     * DataType.Undefined.
     */
    public static final String sDataTypeScamallLegalDocStatus = "scamall/legaldocstatus";
    /**
     * Charset name passed to the String constructor in ProfileItem.getHashValue when decoding
     * text/plain values.
     */
    public static final String sDataTypeTextPlainCoding = "UTF-8";
    public static final String sDataTypeUndefined = "";

    // Data Scope String
    public static final String sScopeForTesting = "TESTING_SCOPE";
    /**
     * Scope strings are matched exactly and case-sensitively by parseDataScope(String), so a
     * differently cased value such as "preferences" maps to DataScope.Undefined.
     */
    public static final String sScopeFirstRunInfo = "FIRSTRUN_INFO";
    public static final String sScopeActivityStep = "STEP_COUNT";
    public static final String sScopeActivityGoal = "ACTIVITY_GOAL";
    public static final String sScopePreference = "PREFERENCES";
    public static final String sScopeUndefined = "";

    // Cloud Service data field structure
    public static final String sDataPostedTime = "posted";
    public static final String sDataTimeRef = "timeref";
    public static final String sDataDevice = "device";
    public static final String sDataScope = "scope";
    public static final String sDataHashKey = "key";
    public static final String sDataHashValue = "value";
    public static final String sDataStatus = "status";
    public static final String sDataReference = "ref";
    public static final String sDataStatusCode = "code";
    public static final String sDataStatusMsg = "msg";
    public static final String sDataType = "datatype";

    // Cloud Service data legal docs field structure
    public static final String sDataLegalDocsId = "id";
    /**
     * Same string as sDataStatus; the two constants differ only in which structure they are used
     * for.
     */
    public static final String sDataLegalDocsStatus = "status";
    public static final String sDataLegalDocsVersion = "version";

    // Data Status Codes
    public static final int sDataStatusCodeSuccess = 0;
    public static final int sDataStatusCodeEmptyAttribute = -100;
    public static final int sDataStatusCodeUnverifiedDataType = -101;
    public static final int sDataStatusCodeDataSizeExceedMaximum = -102;
    public static final int sDataStatusCodeDataTypeNotAllowed = -200;
    public static final int sDataStatusCodeDeviceNotAllowed = -201;
    public static final int sDataStatusCodeAttributeMissing = -300;

    // Keys for 'preferences'
    public static final String sKeyPreferencesGlobalSetting = "PREFERENCES_GLOBAL_SETTING";
    public static final String sKeyPreferencesUserSetting = "PREFERENCES_USER_SETTING";
    public static final String sKeyPreferencesCombinedSetting = "PREFERENCES_COMBINED_SETTING";

    // Key for legal docs
    public static final String sKeyLegalDocs = "legaldocs";

    // In preference --> global settings
    public static final String sValuePrefGlobalSettingActivityGoal = "GoalSteps";

    // In preference --> combined settings
    public static final String sValuePrefCombinedSettingLocalTZ = "LocalTimeZoneOffset";

    // In preference --> user settings
    public static final String sValuePrefUserSettingClockFormat12H = "IsHourFormat12H";
    public static final String sValuePrefUserSettingMetricUnit = "IsUnitSystemMetric";
    public static final String sValuePrefUserSettingNotification = "IsSwitchNotificationOn";
    public static final String sValuePrefUserSettingNotifSwitch = "switch";
    public static final String sValuePrefUserSettingNotifVibration = "vibration";
    public static final String sValuePrefUserSettingNotifFilters = "NotificationFilters";
    public static final String sValuePrefUserSettingNotifEnabledItems = "enabledItems";
    public static final String sValuePrefUserSettingNotifFilterCall = "Call";
    public static final String sValuePrefUserSettingNotifFilterMessaging = "Messaging";
    public static final String sValuePrefUserSettingNotifFilterSocial = "Social";
    public static final String sValuePrefUserSettingNotifFilterEmail = "Email";
    public static final String sValuePrefUserSettingNotifFilterCalendar = "Calendar";
    public static final String sValuePrefUserSettingNotifFilterOther = "Other";
    public static final String sValuePrefUserSettingNotifFilterFavorite = "Favorite";
    public static final String sValuePrefUserSettingDoNotDisturb = "DNDstatus";
    public static final String sValuePrefUserSettingDndStartTime = "StartTime";
    public static final String sValuePrefUserSettingDndFinishTime = "EndTime";
    public static final String sValuePrefUserSettingActivityTracking = "ActivityStatus";
    public static final String sValuePrefUserSettingBrightness = "Brightness";
    public static final String sValuePrefUserSettingWorldClockList = "WorldClock";
    public static final String sValuePrefUserSettingBatteryLevelNotifications = "BatteryLevelNotifications";
    public static final String sValuePrefUserSettingBatteryLevelPercentageToNotify = "PercentageToNotify";
    public static final String sValuePrefUserSettingBatteryLevelLocalNotificationEnabled = "LocalNotificationEnabled";

    // Older notification filter names
    public static final String sOldValuePrefUserSettingNotifFilterCall = "Call";
    public static final String sOldValuePrefUserSettingNotifFilterMessaging = "Messaging";
    public static final String sOldValuePrefUserSettingNotifFilterSocial = "Social";
    public static final String sOldValuePrefUserSettingNotifFilterEmail = "Email";
    public static final String sOldValuePrefUserSettingNotifFilterCalendar = "Calendar";
    public static final String sOldValuePrefUserSettingNotifFilterOther = "Others";
    public static final String sOldValuePrefUserSettingNotifFilterFavorite = "Favorites";

    public static final String sDeviceUndefined = "";
    public static final String sDefaultString = "";

    /**
     * Masking an int with this keeps only its low 8 bits, so a signed byte reads as unsigned, e.g.
     * (byte)-56 & 0xFF gives 200.
     */
    public static final int sConstByteIntMask = 0xFF;
    public static final int sConstHourMinute = 60;

    public static final String sKeyUndefined = "";
    public static final String sValueUndefined = "";
    /**
     * A zero timestamp marks no time; isValidTime treats it and any negative value as invalid.
     */
    public static final long sTimeStampUndefined = 0;

    public static final String sKeyEnableTimeStamp = "ENABLE_TIME";

    /**
     * The null check is needed because a switch on a null enum throws NullPointerException.
     * Notification, ContactList, WorldClock and Undefined have no case and fall to the default, so
     * all of them come back as sScopeUndefined and cannot be told apart by the reverse parser.
     */
    public static String parseDataScope(DataScope dsScope) {

        if (dsScope == null)
            return sScopeUndefined;
        switch (dsScope) {
            case ForTesting:
                return sScopeForTesting;
            case FirstRunInfo:
                return sScopeFirstRunInfo;
            case ActivityStep:
                return sScopeActivityStep;
            case ActivityGoal:
                return sScopeActivityGoal;
            case Preference:
                return sScopePreference;
            default:
                return sScopeUndefined;
        }
    }

    /**
     * Switching on a null String throws NullPointerException, hence the early return. Matching
     * uses String.equals, so "PREFERENCES" gives Preference while "preferences" or any other
     * unknown string gives Undefined.
     */
    public static DataScope parseDataScope(String strScope) {

        if (strScope == null)
            return DataScope.Undefined;
        switch (strScope) {
            case sScopeForTesting:
                return DataScope.ForTesting;
            case sScopeFirstRunInfo:
                return DataScope.FirstRunInfo;
            case sScopeActivityStep:
                return DataScope.ActivityStep;
            case sScopeActivityGoal:
                return DataScope.ActivityGoal;
            case sScopePreference:
                return DataScope.Preference;
            default:
                return DataScope.Undefined;
        }
    }

    /**
     * Only the four concrete types are mapped and Undefined goes to the default branch; round trip
     * example: TextPlain to "text/plain" and back to TextPlain.
     */
    public static String parseDataType(DataType scType) {

        if (scType == null)
            return sDataTypeUndefined;
        switch (scType) {
            case ApplicationJSON:
                return sDataTypeAppJson;
            case TextPlain:
                return sDataTypeTextPlain;
            case ScamallInteger:
                return sDataTypeScamallInteger;
            case ScamallFloat:
                return sDataTypeScamallFloat;
            default:
                return sDataTypeUndefined;
        }
    }

    /**
     * Any unrecognised string yields DataType.Undefined rather than an exception, so callers
     * cannot distinguish a missing type from an unknown one.
     */
    public static DataType parseDataType(String strType) {

        if (strType == null)
            return DataType.Undefined;

        switch (strType) {
            case sDataTypeAppJson:
                return DataType.ApplicationJSON;
            case sDataTypeTextPlain:
                return DataType.TextPlain;
            case sDataTypeScamallInteger:
                return DataType.ScamallInteger;
            case sDataTypeScamallFloat:
                return DataType.ScamallFloat;
            default:
                return DataType.Undefined;
        }
    }

    /**
     * Codes not listed, such as -1 or 100, yield "UndefinedCode"; ProfileItem.toString prints this
     * name next to the raw number.
     */
    public static String parseStatusCode(int nCode) {
        switch (nCode) {
            case sDataStatusCodeSuccess:
                return "Success";
            case sDataStatusCodeEmptyAttribute:
                return "EmptyAttribute";
            case sDataStatusCodeUnverifiedDataType:
                return "UnverifiedDataType";
            case sDataStatusCodeDataSizeExceedMaximum:
                return "DataSizeExceedMaximum";
            case sDataStatusCodeDataTypeNotAllowed:
                return "DataTypeNotAllowed";
            case sDataStatusCodeDeviceNotAllowed:
                return "DeviceNotAllowed";
            case sDataStatusCodeAttributeMissing:
                return "AttributeMissing";
            default:
                return "UndefinedCode";
        }
    }

    /**
     * The comparison is strictly greater than sTimeStampUndefined, so both 0 and negative
     * timestamps are invalid.
     */
    public static boolean isValidTime(long lTime) {
        return (lTime > sTimeStampUndefined);
    }

    /**
     * Returns the earlier of two timestamps while ignoring invalid ones: (300, 500) gives 300, (0,
     * 500) gives 500, (300, -1) gives 300, and (0, -5) gives sTimeStampUndefined since neither is
     * valid. For equal valid values it returns lTime2, which is the same number.
     */
    public static long chooseMinValidTime(long lTime1, long lTime2) {

        if (!isValidTime(lTime1)) {
            return isValidTime(lTime2) ? lTime2 : sTimeStampUndefined;
        } else {
            return (!isValidTime(lTime2) || lTime1 < lTime2) ? lTime1 : lTime2;
        }
    }

    /**
     * Null and zero-length strings fail; a string of only spaces passes, since isEmpty checks
     * length alone.
     */
    public static boolean isValidTerm(String strTerm) {
        return (strTerm != null && !strTerm.isEmpty());
    }

    /**
     * Each member except Undefined maps to one data type string; Undefined is what parsing returns
     * on null or unknown input.
     */
    public enum DataType {
        Undefined,
        TextPlain,
        ApplicationJSON,
        ScamallInteger,
        ScamallFloat
    }

    /**
     * Only ForTesting through Preference have scope strings; the last three members convert to
     * sScopeUndefined, the same as Undefined.
     */
    public enum DataScope {
        Undefined,
        ForTesting,
        FirstRunInfo,
        ActivityStep,
        ActivityGoal,
        Preference,
        Notification,
        ContactList,
        WorldClock
    }
}
