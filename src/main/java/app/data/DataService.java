/*
 * Gives the app one place to keep its local state. Flags, timestamps, node references and
 * serialized terms lists go into the SharedPreferences held by the DataService2 instance in
 * storage. Activity records and user profiles are written and read as SQL text that the DAOs in
 * storage execute. Text values are passed through sqlLiteralText before they are formatted into
 * that SQL. The access token is read from the database, and migrateAccessTokenIfNeeded copies an
 * older preference-based token into the database once, guarded by a stored flag. Two filter
 * stores, built from the same context, answer getFilterList.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;

import app.data.dao.AccessTokenDao;
import app.data.dao.ActivityRecordDao;
import app.data.dao.SystemAttributeDao;
import app.data.dao.WorldClockDao;
import app.data.filter.CalendarNotificationFilter;
import app.data.filter.CategoryNotificationFilter;
import app.data.query.ActivityQueries;
import app.data.query.UserProfileQueries;
import app.data.sql.SqlStatements;
import app.data.store.FilterStore;
import app.model.FilterType;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.LegalDocsStatus;
import com.hp.models.cloudservicemodel.TermsAndConditionsJSON;
import com.hp.models.dtos.AccessTokenDto;
import com.hp.models.dtos.ActivityRecordDto;
import com.hp.models.dtos.UserProfileDto;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Most preference accessors reach SharedPreferences through
 * storage.sharedPreferencesHelper.preferences and throw NullPointerException when either the
 * helper or its preferences is null, usually after logging. Callers must not use them before
 * storage has a working preferences helper.
 */
public class DataService {

    /**
     * hold application context in the instance
     */
    public Context context;

    /**
     * declare internal storage
     */
    public DataService2 storage;

    /**
     * filter stores
     */
    public FilterStore favoriteListStore;
    /**
     * This field is built as a CategoryNotificationFilter and serves CATEGORY_FILTER lookups.
     * favoriteListStore is the CalendarNotificationFilter and serves CALENDAR_FILTER.
     */
    public FilterStore recentFilterStore;

    /**
     * DataStorage constructor
     */
    public DataService(final Context context) {
        this.context = context;
        // Storage is created before the filter stores, but neither store receives it; each store
        // is built from the context alone.
        this.storage = new DataService2(context);

        // Each store holds its own filter list; getFilterList maps CALENDAR_FILTER to this store and
        // CATEGORY_FILTER to recentFilterStore.
        this.favoriteListStore = new CalendarNotificationFilter(this.context);
        this.recentFilterStore = new CategoryNotificationFilter(this.context);
    }

    /**
     * set last activity download server time stamp in shared preference
     *
     * @param timeStamp:  last activity download server time stamp (UTC milliseconds format)
     */
    public void setLastActivityDownloadTime(final long timeStamp) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setLastActivityDownloadTime() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setLastActivityDownloadTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setLastActivityDownloadTime() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper, setLastActivityDownloadTime() mSharedPreferences is null");
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call already sees the new value.
        preferences.edit().putLong("ActivityDownloadTime", timeStamp).apply();
    }

    /**
     * get last activity download server time stamp in shared preference
     *
     * @return last activity download server time stamp (UTC milliseconds format)
     */
    public long getLastActivityDownloadTime() {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, getLastActivityDownloadTime() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, getLastActivityDownloadTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, getLastActivityDownloadTime() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper getLastActivityDownloadTime() mSharedPreferences is null");
        }
        // 0 means no download has completed yet.
        return preferences.getLong("ActivityDownloadTime", 0L);
    }

    /**
     * set last profile download server time stamp in shared preference
     *
     * @param timeStamp:  last profile download server time stamp (UTC milliseconds format)
     */
    public void setLastProfileDownloadTime(final long timeStamp) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setLastProfileDownloadTime() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setLastProfileDownloadTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setLastProfileDownloadTime() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper, setLastProfileDownloadTime() mSharedPreferences is null");
        }
        // Overwrites any earlier value stored under ProfileDownloadTime.
        preferences.edit().putLong("ProfileDownloadTime", timeStamp).apply();
    }

    /**
     * set watch enable time in shared preference
     *
     * @param timeStamp:  watch enable time (UTC milliseconds format)
     */
    public void setWatchEnableTime(final long timeStamp) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setWatchEnableTime() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setWatchEnableTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setWatchEnableTimeStamp() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper, setWatchEnableTimeStamp() mSharedPreferences is null");
        }
        // Stored under EnableTime, the key getWatchEnableTime reads with a default of 0.
        preferences.edit().putLong("EnableTime", timeStamp).apply();
    }

    /**
     * get stored access token from the database
     *
     * @return AccessToken
     */
    public AccessToken getAccessToken() {
        // Reads the token from the database instead of from preferences. The cursor columns are
        // taken by position, 0 to 5, as token, secret, expires, refresh, account id and anon flag,
        // so SELECT_ACCESS_TOKEN must return them in that order.
        AccessTokenDao accessTokenDao = this.storage.accessTokenDao;
        AccessTokenDto accessTokenDto = null;
        // A failing query jumps out of this block with accessTokenDto still null. The method then
        // returns an empty AccessToken rather than passing the SQLException on.
        readToken:
        {
            Cursor cursor;
            try {
                cursor = accessTokenDao.database.rawQuery(SqlStatements.SELECT_ACCESS_TOKEN, null);
            } catch (SQLException exception) {
                exception.printStackTrace();
                break readToken;
            }
            // With no stored row, the cursor is closed and the DTO stays null, which also leads to
            // an empty AccessToken.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                // Only the first row is read; any further rows are ignored.
                cursor.moveToFirst();
                String token = cursor.getString(0);
                String secret = cursor.getString(1);
                String expires = cursor.getString(2);
                String refresh = cursor.getString(3);
                String accountId = cursor.getString(4);
                int isAnon = cursor.getInt(5);
                cursor.close();
                // The DTO constructor takes the account id first, unlike the cursor column order,
                // so the values are passed by name rather than in read order.
                accessTokenDto = new AccessTokenDto(accountId, token, secret, expires, refresh, isAnon);
            }
        }
        // Never returns null. Callers detect "no token" by the fields left unset on the returned
        // object.
        AccessToken accessToken = new AccessToken();
        if (accessTokenDto != null) {
            accessToken.setToken(accessTokenDto.getAccessToken());
            accessToken.setSecret(accessTokenDto.getSecret());
            accessToken.setExpires(accessTokenDto.getExpires());
            accessToken.setRefresh(accessTokenDto.getRefresh());
            accessToken.setIsAnon(accessTokenDto.getIsAnon());
            accessToken.setAccountId(accessTokenDto.getAccountId());
        }
        return accessToken;
    }

    /**
     * get application version code
     *
     * @return application version code
     */
    public int getAppVersionCode() {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, getAppVersionCode() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, getAppVersionCode() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, getAppVersionCode() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper getAppVersionCode() mSharedPreferences is null");
        }
        // Returns -1 when no version code has been stored yet.
        return preferences.getInt("AppVersionCode", -1);
    }

    /**
     * get latest activity time stamp in database
     *
     * @return time stamp
     */
    public long getLatestActivityEventTime() {
        long timeStamp = 0;
        // SELECT_LATEST_RECORDS is formatted with 1, and only the first returned record's event
        // time is used. An empty result leaves the time at 0.
        List<ActivityRecordDto> activityRecordDtos = this.storage.activityRecordDao.queryActivityRecords(
                String.format(ActivityQueries.SELECT_LATEST_RECORDS, 1));
        if (activityRecordDtos.size() != 0) {
            timeStamp = activityRecordDtos.get(0).getEventTime();
        }
        return timeStamp;
    }

    /**
     * get first run completed flag in shared preference
     *
     * @return true or false
     */
    public boolean getFirstRunCompleted() {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, getFirstRunCompleted() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, getFirstRunCompleted() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, getFirstRunCompleted() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper getFirstRunCompleted() mSharedPreferences is null");
        }
        // A fresh install has no entry, so this returns false until setFirstRunCompleted(true)
        // runs.
        return preferences.getBoolean("isFirstRunCompleted", false);
    }

    /**
     * get watch enable time in shared preference
     *
     * @return watch enable stamp(UTC milliseconds format)
     */
    public long getWatchEnableTime() {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, getWatchEnableTime() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, getWatchEnableTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, getWatchEnableTimeStamp() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper getWatchEnableTimeStamp() mSharedPreferences is null");
        }
        // Returns 0 when setWatchEnableTime has never been called.
        return preferences.getLong("EnableTime", 0L);
    }

    /**
     * get whether first run info has been uploaded, from shared preference
     *
     * @return true or false
     */
    public boolean isFirstRunInfoUploaded() {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, isFirstRunInfoUploaded() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, isFirstRunInfoUploaded() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, isFirstRunInfoUploaded() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper isFirstRunInfoUploaded() mSharedPreferences is null");
        }
        // Defaults to false until setFirstRunInfoUploaded(true) stores the flag.
        return preferences.getBoolean("FirstRunInfoUploaded", false);
    }

    /**
     * set first run completed flag in shared preference
     *
     * @param firstRunCompleted: firstRunCompleted flag
     */
    public void setFirstRunCompleted(final boolean firstRunCompleted) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setFirstRunCompleted() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setFirstRunCompleted() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setFirstRunCompleted() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper, setFirstRunCompleted() mSharedPreferences is null");
        }
        // Writes the same key that getFirstRunCompleted reads.
        preferences.edit().putBoolean("isFirstRunCompleted", firstRunCompleted).apply();
    }

    /**
     * set whether first run info has been uploaded, in shared preference
     *
     * @param uploaded flag to indicate whether first run info is uploaded
     */
    public void setFirstRunInfoUploaded(final boolean uploaded) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setFirstRunInfoUploaded() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setFirstRunInfoUploaded() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setFirstRunInfoUploaded() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper setFirstRunInfoUploaded() mSharedPreferences is null");
        }
        // Writes the same key that isFirstRunInfoUploaded reads.
        preferences.edit().putBoolean("FirstRunInfoUploaded", uploaded).apply();
    }

    /**
     * set watch enabled status in shared preference
     *
     * @param isEnabled: boolean
     */
    public void setWatchEnabled(final boolean isEnabled) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "DataStorage, setWatchEnabled() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setWatchEnabled() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, setWatchEnabled() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper, setWatchEnabled() mSharedPreferences is null");
        }
        // Stored under isWatchEnable.
        preferences.edit().putBoolean("isWatchEnable", isEnabled).apply();
    }

    /**
     * get list of filters for specified filter type
     *
     * @param filterType: filter type
     * @return list of filters; an empty list when the filter type is unknown
     */
    public List<String> getFilterList(final int filterType) {
        List<String> result = null;
        // fromCode returns null for an unknown code, and that case gives an empty list. A known
        // type other than CATEGORY_FILTER or CALENDAR_FILTER falls to the default branch and returns null.
        FilterType filter = FilterType.fromCode(filterType);
        if (filter == null) {
            Log.e("DataService", "getFilterList.filterType.null");
            result = new ArrayList<>();
            return result;
        }
        switch (filter) {
            case CATEGORY_FILTER:
                result = this.recentFilterStore.getFilters();
                break;
            case CALENDAR_FILTER:
                result = this.favoriteListStore.getFilters();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * add/update a new activity record to database
     *
     * @param activityRecord: activity record
     */
    public boolean insertActivityRecord(final ActivityRecordDto activityRecord) {
        // Builds the SQL text with String.format. String values go through sqlLiteralText so that
        // embedded apostrophes are doubled, numbers are inserted as they are, and the posted flag
        // becomes 1 or 0. The argument order must match the placeholders in SAVE_POSTED_RECORD.
        // The result is whatever executeCommand reports.
        return this.storage.activityRecordDao.executeCommand(String.format(ActivityQueries.SAVE_POSTED_RECORD,
                sqlLiteralText(activityRecord.getReference()),
                activityRecord.getPostTime(),
                activityRecord.isPosted() ? 1 : 0,
                sqlLiteralText(activityRecord.getAccount()),
                sqlLiteralText(activityRecord.getDevice()),
                activityRecord.getEventTime(),
                activityRecord.getStepCount()));
    }

    /**
     * save phone node reference into shared preference
     *
     * @param nodeReference: phone node reference
     */
    public void setPhoneNodeReference(final String nodeReference) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "setAccessToken() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService setAccessToken() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("SharedPreferencesHelper", "setPhoneNodeReference() mSharedPreferences is null");
            throw new NullPointerException("SharedPreferencesHelper setPhoneNodeReference() mSharedPreferences is null");
        }
        // Overwrites the value stored under NodeReference.
        preferences.edit().putString("NodeReference", nodeReference).apply();
    }

    /**
     * add an activity record including its upload and post status to database
     */
    public boolean insertActivityRecordWithStatus(final ActivityRecordDto activityRecord) {
        // Eleven values in the same order as each tuple in insertActivityRecords: event time, step
        // count, upload time, uploaded flag, reference, account, device, hash key, post time,
        // posted flag and temp flag. All three flags become 1 or 0.
        return this.storage.activityRecordDao.executeCommand(String.format(ActivityQueries.INSERT_RECORD,
                activityRecord.getEventTime(),
                activityRecord.getStepCount(),
                activityRecord.getUploadTime(),
                activityRecord.isUploaded() ? 1 : 0,
                sqlLiteralText(activityRecord.getReference()),
                sqlLiteralText(activityRecord.getAccount()),
                sqlLiteralText(activityRecord.getDevice()),
                sqlLiteralText(activityRecord.getHashKey()),
                activityRecord.getPostTime(),
                activityRecord.isPosted() ? 1 : 0,
                activityRecord.isTemp() ? 1 : 0
        ));
    }

    /**
     * save SmartWatch node reference into shared preference
     *
     * @param nodeReference: SmartWatch node reference
     */
    public void setSmartWatchNodeReference(final String nodeReference) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            Log.e("DataService", "setAccessToken() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService setAccessToken() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("SharedPreferencesHelper", "setSmartWatchNodeReference() mSharedPreferences is null");
            throw new NullPointerException("SharedPreferencesHelper setSmartWatchNodeReference() mSharedPreferences is null");
        }
        // Overwrites the value stored under SmartWatchNodeReference.
        preferences.edit().putString("SmartWatchNodeReference", nodeReference).apply();
    }

    /**
     * insert or update UserProfile into database
     *
     * @param userProfile: user profile for one key
     */
    public boolean insertUserProfile(final UserProfileDto userProfile) {
        // The post time comes first and the value last, with the removal flag written as 1 or 0.
        // This order must match the placeholders in SAVE_PROFILE.
        return this.storage.userProfileDao.executeCommand(String.format(UserProfileQueries.SAVE_PROFILE,
                userProfile.getPostTime(),
                sqlLiteralText(userProfile.getReference()),
                sqlLiteralText(userProfile.getAccount()),
                sqlLiteralText(userProfile.getDevice()),
                sqlLiteralText(userProfile.getScope()),
                sqlLiteralText(userProfile.getKey()),
                sqlLiteralText(userProfile.getDataType()),
                userProfile.isToBeRemoved() ? 1 : 0,
                userProfile.getEventTime(),
                sqlLiteralText(userProfile.getValue())));
    }

    /**
     * query UserProfile from database
     *
     * @param profileDto: user profile dto to be included as filter conditions
     * @return UserProfile list
     */
    public List<UserProfileDto> getUserProfiles(final UserProfileDto profileDto) {
        // Only the event time, reference, account and device of profileDto are formatted into
        // SELECT_PROFILES; its other fields do not affect the query.
        return this.storage.userProfileDao.queryUserProfiles(
                String.format(UserProfileQueries.SELECT_PROFILES,
                        profileDto.getEventTime(),
                        sqlLiteralText(profileDto.getReference()),
                        sqlLiteralText(profileDto.getAccount()),
                        sqlLiteralText(profileDto.getDevice())));
    }

    /**
     * double single quotes in text values placed inside quoted SQL literals
     */
    private static Object sqlLiteralText(final Object value) {
        // Only String values change. For example, O'Neil becomes O''Neil, which a quoted SQL
        // literal reads back as O'Neil. Null and non-String values pass through unchanged, so a
        // null placed in a %s slot is formatted as the text null.
        return value instanceof String ? ((String) value).replace("'", "''") : value;
    }

    /**
     * set successfully paired Watch Model ID
     */
    public void setPairedWatchModelId(final String modelId) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw new NullPointerException("DataService setPairedWatchModelId() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("SharedPreferencesHelper", "setPairedWatchModelId() mSharedPreferences is null");
            throw new NullPointerException("SharedPreferencesHelper setPairedWatchModelId() mSharedPreferences is null");
        }
        // Overwrites the value stored under pairedWatchModelId.
        preferences.edit().putString("pairedWatchModelId", modelId).apply();
    }

    /**
     * add/update activity records to database
     *
     * @param activityRecords: activity record list
     */
    public boolean insertActivityRecords(final List<ActivityRecordDto> activityRecords) {
        // A null or empty list counts as success and touches no database.
        if (activityRecords == null || activityRecords.size() == 0) {
            return true;
        }

        ActivityRecordDao activityRecordDao = this.storage.activityRecordDao;

        // Collects one parenthesised tuple per record. Two records produce "( ... ),( ... );",
        // which is appended to INSERT_RECORDS_PREFIX so that every record is written by a single
        // statement.
        StringBuilder builder = new StringBuilder();
        int i;
        for (i = 0; i < activityRecords.size(); i++) {
            ActivityRecordDto activityRecord = activityRecords.get(i);
            // The text fields are wrapped in quotes here, and sqlLiteralText doubles their
            // apostrophes so a value such as it's stays inside its quotes.
            builder.append(String.format("( %d , %d , %d , %d , '%s' , '%s' , '%s' , '%s' , %d , %d , %d )",
                    activityRecord.getEventTime(),
                    activityRecord.getStepCount(),
                    activityRecord.getUploadTime(),
                    activityRecord.isUploaded() ? 1 : 0,
                    sqlLiteralText(activityRecord.getReference()),
                    sqlLiteralText(activityRecord.getAccount()),
                    sqlLiteralText(activityRecord.getDevice()),
                    sqlLiteralText(activityRecord.getHashKey()),
                    activityRecord.getPostTime(),
                    activityRecord.isPosted() ? 1 : 0,
                    activityRecord.isTemp() ? 1 : 0));
            // A comma goes between tuples but not after the last one; for a list of size 3 it is
            // appended after indexes 0 and 1 only.
            if (i < activityRecords.size() - 1) {
                builder.append(",");
            }
        }
        // Ends the statement after the last tuple.
        builder.append(";");
        return activityRecordDao.executeCommand(
                ActivityQueries.INSERT_RECORDS_PREFIX + builder.toString());
    }

    /**
     * migrate access token in shared preferences to DB, if needed
     */
    public void migrateAccessTokenIfNeeded() {
        SharedPreferences preferences = this.storage.sharedPreferencesHelper.preferences;
        if (preferences == null) {
            Log.e("DataService", "SharedPreferencesHelper, getIsAccessTokenAlreadyMigrated() mSharedPreferences is null");
            throw new NullPointerException("DataService SharedPreferencesHelper getIsAccessTokenAlreadyMigrated() mSharedPreferences is null");
        }
        // The whole migration is skipped once the flag has been stored as true, so repeated calls
        // do nothing.
        if (!preferences.getBoolean("sIsAccessTokenAlreadyMigrated", false)) {
            SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
            if (helper.preferences == null) {
                Log.e("SharedPreferencesHelper", "getAccessToken() mSharedPreferences is null");
                throw new NullPointerException("SharedPreferencesHelper getAccessToken() mSharedPreferences is null");
            }
            // Rebuilds the token from the older preference keys. A missing key gives null, or 0
            // for IsAnon.
            AccessToken accessToken = new AccessToken();
            accessToken.setToken(helper.preferences.getString("AccessToken", null));
            accessToken.setSecret(helper.preferences.getString("Secret", null));
            accessToken.setExpires(helper.preferences.getString("Expires", null));
            accessToken.setRefresh(helper.preferences.getString("Refresh", null));
            accessToken.setIsAnon(helper.preferences.getInt("IsAnon", 0));
            accessToken.setAccountId(helper.preferences.getString("AccountId", null));
            try {
                accessToken.getAccessToken();
                accessToken.getSecret();
                accessToken.getExpires();
                accessToken.getRefresh();
                accessToken.getAccountId();
            } catch (Exception exception) {
                exception.getMessage();
            }

            // The token is written to the database before the old keys are removed and before the
            // flag is set. If this call throws, the old keys and the unset flag remain, and the
            // next call tries the migration again.
            this.storage.saveAccessToken(accessToken);

            SharedPreferencesHelper oldTokenHelper = this.storage.sharedPreferencesHelper;
            // Each old key is removed with its own edit and apply.
            oldTokenHelper.preferences.edit().remove("AccessToken").apply();
            oldTokenHelper.preferences.edit().remove("Secret").apply();
            oldTokenHelper.preferences.edit().remove("Expires").apply();
            oldTokenHelper.preferences.edit().remove("Refresh").apply();
            oldTokenHelper.preferences.edit().remove("IsAnon").apply();
            oldTokenHelper.preferences.edit().remove("AccountId").apply();
            SharedPreferences migratedPreferences = this.storage.sharedPreferencesHelper.preferences;
            if (migratedPreferences == null) {
                Log.e("DataService", "SharedPreferencesHelper, setIsAccessTokenAlreadyMigrated() mSharedPreferences is null");
                throw new NullPointerException("DataService SharedPreferencesHelper setIsAccessTokenAlreadyMigrated() mSharedPreferences is null");
            }
            // The flag is set last, after the token has been saved and the old keys removed.
            migratedPreferences.edit().putBoolean("sIsAccessTokenAlreadyMigrated", true).apply();
        }
    }

    // System Attributes
    public boolean deleteAllSystemAttributes() {
        // Deletes every row of system_attributes_table. Returns true only when the statement runs;
        // a null database or an SQLException gives false.
        SystemAttributeDao systemAttributeDao = this.storage.systemAttributeDao;
        if (systemAttributeDao.database != null) {
            String.format("deleteAllSystemAttribute() = {%s}", "");
            try {
                systemAttributeDao.database.execSQL("DELETE FROM system_attributes_table;");
                return true;
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }
        return false;
    }

    /**
     * set list of TermsAndConditions that need to be accepted
     *
     * @param termsAndConditions: list of TermsAndConditions
     */
    public void setTermsAndConditionsToSend(final List<LegalDocsStatus> termsAndConditions) {
        // Only a missing helper escapes as an exception. The null-preferences NullPointerException
        // and any serialization error are thrown inside the try block and only logged there.
        if (this.storage.sharedPreferencesHelper == null) {
            Log.e("DataService", "DataStorage, setTermsAndConditionsToSend() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setTermsAndConditionsToSend() mSharedPreferencesHelper is null");
        }
        String terms = null;
        try {
            if (termsAndConditions != null) {
                // Gson turns the list into a JSON array string; a null list leaves terms null.
                final Gson serializer = new Gson();
                terms = serializer.toJson(termsAndConditions);
            }

            SharedPreferences preferences = this.storage.sharedPreferencesHelper.preferences;
            if (preferences == null) {
                Log.e("DataService", "SharedPreferencesHelper, setTermsAndConditionsToSend() mSharedPreferences is null");
                throw new NullPointerException("DataService SharedPreferencesHelper setTermsAndConditionsToSend() mSharedPreferences is null");
            }
            // Passing null to putString is the same as removing the key, so a null list clears the
            // stored value.
            preferences.edit().putString("terms_and_conditions_to_send", terms).apply();
        } catch (Exception e) {
            Log.e("DataService", "DataStorage, setTermsAndConditionsToSend exception: " + e.getMessage());
        }
    }

    /**
     * insert or update UserProfile based on timestamp into database
     *
     * @param userProfile: user profile for one key
     */
    public boolean insertUserProfileWithTimestamp(final UserProfileDto userProfile) {
        // The event time comes first, then the current wall-clock time, which is taken when this
        // call runs, then the post time. The remaining text fields are escaped, and the removal
        // flag becomes 1 or 0. The order must match SAVE_PROFILE_WITH_TIMESTAMP.
        return this.storage.userProfileDao.executeCommand(String.format(UserProfileQueries.SAVE_PROFILE_WITH_TIMESTAMP,
                userProfile.getEventTime(),
                System.currentTimeMillis(),
                userProfile.getPostTime(),
                sqlLiteralText(userProfile.getReference()),
                sqlLiteralText(userProfile.getAccount()),
                sqlLiteralText(userProfile.getDevice()),
                sqlLiteralText(userProfile.getScope()),
                sqlLiteralText(userProfile.getKey()),
                sqlLiteralText(userProfile.getValue()),
                sqlLiteralText(userProfile.getDataType()),
                userProfile.isToBeRemoved() ? 1 : 0));
    }

    /**
     * Save Bluetooth address into shared preference
     *
     * @param btAddress: Bluetooth address
     */
    public void setBtAddress(String btAddress) {
        SharedPreferencesHelper helper = this.storage.sharedPreferencesHelper;
        if (helper == null) {
            throw new NullPointerException("DataService setBtAddressToDatabase() mSharedPreferencesHelper is null");
        }
        SharedPreferences preferences = helper.preferences;
        if (preferences == null) {
            Log.e("SharedPreferencesHelper", "setBtAddressToDatabase() mSharedPreferences is null");
            throw new NullPointerException("SharedPreferencesHelper setBtAddressToDatabase() mSharedPreferences is null");
        }
        // Overwrites the value stored under btAddress.
        preferences.edit().putString("btAddress", btAddress).apply();
    }

    /**
     * Clear FavoriteList in database
     *
     * @return boolean
     */
    public boolean clearFavoriteList() {
        // Deletes every row of favorite_list through the world clock DAO's database. Returns false
        // if the DAO or its database is null or if the statement throws SQLException.
        WorldClockDao worldClockDao = this.storage.worldClockDao;
        if (worldClockDao == null) {
            Log.e("DataService", "mFavoriteListDao == null");
            return false;
        }

        boolean result = false;
        SQLiteDatabase db = worldClockDao.database;
        if (db != null) {
            try {
                db.execSQL("DELETE FROM favorite_list;");
                result = true;
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * set TermsAndConditions that are available.
     *
     * @param termsAndConditions: TermsAndConditions JSON
     */
    public void setNewTermsAndConditionsAvailable(final TermsAndConditionsJSON termsAndConditions) {
        // As with setTermsAndConditionsToSend, only a missing helper throws. A null argument
        // removes the stored key.
        if (this.storage.sharedPreferencesHelper == null) {
            Log.e("DataService", "DataStorage, setNewTermsAndConditionsAvailable() mSharedPreferencesHelper is null");
            throw new NullPointerException("DataService DataStorage, setNewTermsAndConditionsAvailable() mSharedPreferencesHelper is null");
        }

        String terms = null;
        try {
            if (termsAndConditions != null) {
                final Gson serializer = new Gson();
                // Gson serializes the whole object to one JSON string, stored under
                // terms_and_conditions_available.
                terms = serializer.toJson(termsAndConditions);
            }

            SharedPreferences preferences = this.storage.sharedPreferencesHelper.preferences;
            if (preferences == null) {
                Log.e("DataService", "SharedPreferencesHelper, setNewTermsAndConditionsAvailable() mSharedPreferences is null");
                throw new NullPointerException("DataService SharedPreferencesHelper setNewTermsAndConditionsAvailable() mSharedPreferences is null");
            }
            preferences.edit().putString("terms_and_conditions_available", terms).apply();
        } catch (Exception e) {
            Log.e("DataService", "DataStorage, setNewTermsAndConditionsAvailable exception: " + e.getMessage());
        }
    }
}
