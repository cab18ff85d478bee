/*
 * Keeps the watch settings in memory and copies them to and from one private SharedPreferences
 * file. Defaults come from WatchConfig.INSTANCE: the constructor applies them through
 * resetDefaults, and load uses the same values as fallbacks for missing keys, so loading from an
 * empty file gives what resetDefaults sets. save writes every field back under the same keys. The
 * three sync fields record whether the settings still have to reach the device; equals ignores
 * them.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

/**
 * App settings persisted in shared preferences.
 */
public class AppSettings {

    /**
     * need sync this object to Device when possible
     */
    public boolean needSyncToWatch = false;

    /**
     * Flag if this object was uploaded to Device at least once.
     */
    public boolean hasUploaded = false;

    /**
     * unix epoc of last time the settings are changed
     */
    public long lastChangeTime = 0;

    /**
     * Needed by load and save and by resolveClockFormat24H when the clock value is 0; it must be
     * non-null before those run.
     */
    public Context context;

    public boolean notificationEnabled = true;
    public boolean dndEnabled;
    public int dndStartHour;
    public int dndStartMinute;
    public int dndEndHour;
    public int dndEndMinute;
    public int brightness;
    public boolean dateFormatMetric;
    public boolean clockFormat24H;
    public boolean activityTrackingEnabled;
    public long dailyGoalStep;

    public AppSettings(Context contextIn) {
        context = contextIn;
        resetDefaults();
    }

    /**
     * Overwrites every field from storage and returns this, so a fresh object can be built and
     * loaded in one expression.
     */
    public AppSettings load() {

        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences("PrefCfgStoreSharedPreference", Context.MODE_PRIVATE);

        // Each stored key below falls back to the matching field of this shared config.
        WatchConfig myConfig = WatchConfig.INSTANCE;
        this.needSyncToWatch = sp.getBoolean("PrefCfgStoreNeedSyncToWatch", false);
        this.hasUploaded = sp.getBoolean("PrefCfgStoreHasUploaded", false);
        this.lastChangeTime = sp.getLong("PrefCfgStoreLastChangeTime", 0);

        this.notificationEnabled = sp.getBoolean("PrefCfgStoreIsNotificationEnabled", true);

        this.dndEnabled = sp.getBoolean("PrefCfgStoreIsDndEnabled", myConfig.doNotDisturbEnabled);
        this.dndStartHour = sp.getInt("PrefCfgStoreDndStartHour", myConfig.dndStartHour);
        this.dndStartMinute = sp.getInt("PrefCfgStoreDndStartMinute", myConfig.dndStartMinute);
        this.dndEndHour = sp.getInt("PrefCfgStoreDndEndHour", myConfig.dndEndHour);
        this.dndEndMinute = sp.getInt("PrefCfgStoreDndEndMinute", myConfig.dndEndMinute);
        this.brightness = sp.getInt(
                "PrefCfgStoreBrightnessValue",
                myConfig.brightnessValue);
        this.dateFormatMetric = sp.getBoolean(
                "PrefCfgStoreIsDateFormatMetric",
                myConfig.supportsNotifications);

        // The 24-hour default can depend on the system clock setting at load time, so two loads
        // with no stored key may differ after the user changes that setting.
        boolean defaultClock24H = resolveClockFormat24H(myConfig.clockFormatValue);
        this.clockFormat24H = sp.getBoolean("PrefCfgStoreIsClockFormat24H", defaultClock24H);
        this.activityTrackingEnabled = sp.getBoolean(
                "PrefCfgStoreIsActivityTrackingEnabled",
                myConfig.activityTrackingEnabled);
        this.dailyGoalStep =
                sp.getLong("PrefCfgStoreDailyGoalStep", myConfig.dailyGoalValue);

        return this;
    }

    /**
     * Changes only the in-memory fields; the stored values stay until save is called.
     */
    public void resetDefaults() {
        WatchConfig myConfig = WatchConfig.INSTANCE;
        this.needSyncToWatch = false;
        this.hasUploaded = false;
        this.lastChangeTime = 0;

        this.notificationEnabled = true;

        this.dndEnabled = myConfig.doNotDisturbEnabled;
        this.dndStartHour = myConfig.dndStartHour;
        this.dndStartMinute = myConfig.dndStartMinute;
        this.dndEndHour = myConfig.dndEndHour;
        this.dndEndMinute = myConfig.dndEndMinute;
        this.brightness = myConfig.brightnessValue;
        this.dateFormatMetric = myConfig.supportsNotifications;

        boolean defaultClock24H = resolveClockFormat24H(myConfig.clockFormatValue);
        this.clockFormat24H = defaultClock24H;
        this.activityTrackingEnabled = myConfig.activityTrackingEnabled;
        this.dailyGoalStep = myConfig.dailyGoalValue;
    }

    /**
     * Persist these cached value to file
     */
    public void save() {
        // File name and keys must match load exactly, or a saved value is read back as its
        // default.
        SharedPreferences.Editor ed = context.getApplicationContext()
                .getSharedPreferences("PrefCfgStoreSharedPreference", Context.MODE_PRIVATE)
                .edit();

        // Every field is written, including the sync state, so a later load restores it too.
        ed.putBoolean("PrefCfgStoreNeedSyncToWatch", this.needSyncToWatch);
        ed.putBoolean("PrefCfgStoreHasUploaded", this.hasUploaded);
        ed.putLong("PrefCfgStoreLastChangeTime", this.lastChangeTime);
        ed.putBoolean("PrefCfgStoreIsNotificationEnabled", this.notificationEnabled);
        ed.putBoolean("PrefCfgStoreIsDndEnabled", this.dndEnabled);
        ed.putInt("PrefCfgStoreDndStartHour", this.dndStartHour);
        ed.putInt("PrefCfgStoreDndStartMinute", this.dndStartMinute);
        ed.putInt("PrefCfgStoreDndEndHour", this.dndEndHour);
        ed.putInt("PrefCfgStoreDndEndMinute", this.dndEndMinute);
        ed.putInt("PrefCfgStoreBrightnessValue", this.brightness);
        ed.putBoolean("PrefCfgStoreIsDateFormatMetric", this.dateFormatMetric);
        ed.putBoolean("PrefCfgStoreIsClockFormat24H", this.clockFormat24H);
        ed.putBoolean("PrefCfgStoreIsActivityTrackingEnabled", this.activityTrackingEnabled);
        ed.putLong("PrefCfgStoreDailyGoalStep", this.dailyGoalStep);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // without reporting failure.
        ed.apply();
    }


    /**
     * Compare the settings values; the sync state fields
     * (needSyncToWatch, hasUploaded, lastChangeTime) are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        // Exact class match, so a subclass instance never equals an AppSettings.
        if (obj==null || obj.getClass() != AppSettings.class) {
            return false;
        }
        AppSettings oo = (AppSettings) obj;

        // E.g. a copy loaded before upload and the same settings after upload compare equal
        // although hasUploaded differs.
        return this.notificationEnabled == oo.notificationEnabled &&
                this.dndEnabled == oo.dndEnabled &&
                this.dndStartHour == oo.dndStartHour &&
                this.dndStartMinute == oo.dndStartMinute &&
                this.dndEndHour == oo.dndEndHour &&
                this.dndEndMinute == oo.dndEndMinute &&
                this.brightness == oo.brightness &&
                this.dateFormatMetric == oo.dateFormatMetric &&
                this.clockFormat24H == oo.clockFormat24H &&
                this.activityTrackingEnabled == oo.activityTrackingEnabled &&
                this.dailyGoalStep == oo.dailyGoalStep;
    }

    @Override
    public String toString() {
        // Settings come first and the sync state last, in the order hasUploaded, lastChangeTime,
        // needSyncToWatch.
        return String.format(
                "PrefCfg(DND=(%s,%d:%d,%d:%d), Bright=%d, DateMetric=%s, Clock24H=%s, ActGoal=(%s, %d), Notify=%s, State=(%s, %d, %s))",
                this.dndEnabled,
                this.dndStartHour,
                this.dndStartMinute,
                this.dndEndHour,
                this.dndEndMinute,
                this.brightness,
                this.dateFormatMetric,
                this.clockFormat24H,
                this.activityTrackingEnabled,
                this.dailyGoalStep,
                this.notificationEnabled,
                this.hasUploaded,
                this.lastChangeTime,
                this.needSyncToWatch
        );
    }

    /**
     * 0 follows the system clock setting, 2 means 24h, any other value means 12h.
     */
    public final boolean resolveClockFormat24H(int clockFormat) {
        if (clockFormat == 0) {
            // Reads the device's current 12/24-hour preference through context, so the result can
            // change between calls.
            return DateFormat.is24HourFormat(this.context);
        }
        // E.g. 2 gives true and 1 or 3 give false.
        return clockFormat == 2;
    }
}
