/*
 * Bundles one SharedPreferencesHelper and six DAOs that all open the database with the same key,
 * read from WatchConfig.INSTANCE.path when the object is built. Each DAO constructor calls
 * DatabaseHelper.getDatabase, so the first one opens the database and the rest reuse that static
 * handle while it stays open. saveAccessToken unpacks an AccessToken into AccessTokenDao.save, and
 * the step setters check the helper before forwarding to SharedPreferencesHelper.
 */
package app.data;

import android.content.Context;

import app.data.dao.AccessTokenDao;
import app.data.dao.ActivityRecordDao;
import app.data.dao.FavoriteDao;
import app.data.dao.SystemAttributeDao;
import app.data.dao.UserProfileDao;
import app.data.dao.WorldClockDao;

import app.settings.WatchConfig;

import app.util.LogHelper;

import com.hp.models.cloudservicemodel.AccessToken;

public class DataService2 {

    public ActivityRecordDao activityRecordDao;
    public UserProfileDao userProfileDao;
    public FavoriteDao favoriteDao;
    public WorldClockDao worldClockDao;
    public AccessTokenDao accessTokenDao;
    public SystemAttributeDao systemAttributeDao;
    public SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Field initializers run before the constructor body, so every DAO below receives this value
     * as its database password.
     */
    public String databaseKey = WatchConfig.INSTANCE.path;

    //region Constructor
    public DataService2(Context context)
    {
        sharedPreferencesHelper = new SharedPreferencesHelper(context);
        // This first getDatabase call opens the database; the five DAO constructors after it get
        // the already open handle back.
        activityRecordDao = new ActivityRecordDao(context, databaseKey);
        userProfileDao = new UserProfileDao(context, databaseKey);
        favoriteDao = new FavoriteDao(context, databaseKey);
        worldClockDao = new WorldClockDao(context, databaseKey);
        accessTokenDao = new AccessTokenDao(context, databaseKey);
        systemAttributeDao = new SystemAttributeDao(context, databaseKey);
    }
    //endregion

    //region Access Token Entity DAO Methods
    public void saveAccessToken(AccessToken accessToken)
    {
        // AccessTokenDao.save returns without writing when any of the five string fields is null,
        // so a partly filled token leaves the stored token unchanged.
        accessTokenDao.save(accessToken.getAccountId(), accessToken.getAccessToken(), accessToken.getSecret(), accessToken.getExpires(), accessToken.getRefresh(), accessToken.getIsAnon());
    }
    //endregion




    //region Shared Preferences Methods
    public void setDailySteps(final long dailySteps, final long updatedTime)
    {
        // The field is public and can be reassigned, so this check throws the error built by
        // LogHelper instead of failing with a NullPointerException inside the forward call.
        if (sharedPreferencesHelper == null)
        throw LogHelper.createError("DataService", "DataStorage, setDailySteps() mSharedPreferencesHelper is null", "DataService DataStorage, setDailySteps() mSharedPreferencesHelper is null");

        sharedPreferencesHelper.setDailySteps(dailySteps, updatedTime);
    }

    public void setLastDaySteps(final long lastDaySteps)
    {
        // Same guard as setDailySteps.
        if (sharedPreferencesHelper == null)
        throw LogHelper.createError("DataService", "DataStorage, setLastDaySteps() mSharedPreferencesHelper is null", "DataService DataStorage, setLastDaySteps() mSharedPreferencesHelper is null");

        sharedPreferencesHelper.setLastDaySteps(lastDaySteps);
    }

    //endregion
}
