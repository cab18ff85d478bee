/*
 * Writes step counts as long values under fixed keys into the private "wearables" preferences
 * file. Each setter checks that the preferences were obtained, then edits and applies; apply
 * stores the change in memory at once and writes it to disk in the background.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.LogHelper;

public class SharedPreferencesHelper
{
    public SharedPreferences preferences;

    private final String SHARED_PREFERENCES_FILENAME = "wearables";

    private final String DAILY_STEPS = "dailySteps";
    private final String DAILY_STEPS_UPDATED_TIME = "dailyStepsUpdatedTime";
    private final String LAST_DAY_STEPS = "lastDaySteps";

    public SharedPreferencesHelper(Context context)
    {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    public void setDailySteps(long dailySteps, long updatedTime)
    {
        if (preferences == null)
        throw LogHelper.createError("DataService", "SharedPreferencesHelper, setLastUpdatedStepsTime() mSharedPreferences is null", "DataService SharedPreferencesHelper, setLastUpdatedStepsTime() mSharedPreferences is null");

        // The count and its time go in two separate edits, so each apply commits on its own rather
        // than as one change.
        preferences.edit().putLong(DAILY_STEPS, dailySteps).apply();
        preferences.edit().putLong(DAILY_STEPS_UPDATED_TIME, updatedTime).apply();
    }

    public void setLastDaySteps(long lastDaySteps)
    {
        if (preferences == null)
        throw LogHelper.createError("DataService", "SharedPreferencesHelper, setLastDaiSteps() mSharedPreferences is null", "DataService SharedPreferencesHelper, setLastDaiSteps() mSharedPreferences is null");

        // Holds one value only; each call replaces the previous last-day count.
        preferences.edit().putLong(LAST_DAY_STEPS, lastDaySteps).apply();
    }
}
