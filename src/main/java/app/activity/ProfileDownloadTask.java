/*
 * Downloads the account's stored profile entries through the RetryTask cycle and applies each one
 * on this device. onLaunch runs a select command and then checks the login data and the
 * twelve-hour download window. onExecute repeats those checks and stops early when
 * DecommissionController does not report normal mode; otherwise it sends one request, and the
 * reply arrives at completeListener. The listener moves parsing onto the task's handler thread and
 * routes each item by its scope ordinal into an enable-time update, a settings save or a
 * deduplicated profile insert. It then runs the clear command, stores the download time and
 * finishes with Success. refreshLoginInfo fills accessToken, term and deviceId under lock, and
 * onReset wipes them; cancelStop calls onReset.
 */
package app.activity;

import android.content.SharedPreferences;
import android.util.Log;

import app.cloud.auth.PairingState;
import app.node.callbacks.NodeRegisterListener;
import app.net.model.NodeIds;
import app.sync.FilterManager;
import app.worldclock.WorldClockController;
import app.decommission.DecommissionController;
import app.data.SharedPreferencesHelper;
import app.data.dao.UserProfileDao;
import app.data.query.UserProfileQueries;
import app.model.NotificationCategory;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.util.ActivityUtils;
import app.util.LogHelper;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.models.dtos.UserProfileDto;
import com.hp.models.dtos.WorldClockDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 設定下載.
 */

public class ProfileDownloadTask extends RetryTask {

    private static final String LOG_TAG = "FN123(ProfileDownload)";

    public AccessToken accessToken;// 授權憑證.
    public String term;// 裝置碼.
    public String deviceId;
    public String firstArg;// 第一抬頭.
    public String secondArg;// 第二抬頭.
    public String thirdArg;// 第三抬頭.
    /**
     * lastQueryTime holds the stored ProfileDownloadTime and queryTime the current clock, or 0 on
     * a first download; sendRequest sends both as the request's time range.
     */
    public long lastQueryTime;// 前次時間.
    public long queryTime;// 當下時間.

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Ignores the parsed map. It only zeroes both times, so the next refreshQueryTimeConstraint
     * reloads them, and it marks the task ResetIdle.
     */
    @Override
    public boolean onParamsSet(Map<String, String> params) {
        lastQueryTime = 0;
        queryTime = 0;
        setStatus(statusName(DownloadStatus.ResetIdle));
        return true;
    }

    /**
     * taskRunnable calls this on each attempt, and when retries are configured the next attempt is
     * already scheduled. Each early exit that calls cancelStop removes that pending attempt and
     * resets the fields; the CantSend exit does not, so the task runs again after retryDelay.
     * Returning true only means the request was handed off; the outcome arrives later through
     * completeListener.
     */
    @Override
    public boolean onExecute() {
        try {
            // Outside normal mode the run is stopped and reported as Success without contacting
            // the server.
            if (!DecommissionController.getInstance().isNormalMode())
            {
                cancelStop();
                sendComplete(statusName(DownloadStatus.Success));
                return true;
            }

            // A download less than twelve hours old also ends the run as Success without a
            // request, so a fresh download is not repeated on every launch.
            boolean validTimeQuery = refreshQueryTimeConstraint();
            if (!validTimeQuery) {
                cancelStop();
                sendComplete(statusName(DownloadStatus.Success));
                return false;
            }
            // The token and ids are reloaded on every attempt, so a token stored after launch is
            // picked up; an invalid token or id ends the run as Failure.
            if (!refreshLoginInfo()) {
                Log.e(LOG_TAG, "onExecuteFeature.refreshLoginInfo.expire");
                cancelStop();
                sendComplete(statusName(DownloadStatus.Failure));
                return false;
            }
            // No network, or a sync already marked as triggered on the service, only posts
            // CantSend and leaves the scheduled retry in place.
            boolean connected = ActivityUtils.isNetworkAvailable(service);
            boolean notSyncing = !service.syncTriggered;
            if (!(connected && notSyncing)) {
                String.format("onExecuteFeature.!(%s && %s).CantSend", connected, notSyncing);
                postProgress(statusName(DownloadStatus.CantSend));
                return false;
            }

            // 發送請求.
            ActivityUtils.sendRequest(accessToken.getAccessToken(), term, accessToken.getSecret(),
                    ActivityUtils.buildParams(firstArg, secondArg, thirdArg),
                    0L, 0L, lastQueryTime, queryTime,
                    completeListener, null);
            // SentWait goes through the handler like every status change, so listeners see it
            // after any progress message that is already queued.
            postProgress(statusName(DownloadStatus.SentWait));

        } catch (Exception e) {
            // Any exception counts as a failed attempt without stopping the task, so an already
            // scheduled retry still runs.
            LogHelper.logException(e, LogHelper.prefix("onExecuteFeature.Exception = "), getLogTag());
            return false;
        }
        return true;
    }

    /**
     * Runs on the handler thread from launchRunnable. A false result makes launchRunnable stop the
     * task and call onFailure instead of posting taskRunnable. The time check runs only when the
     * login info is valid, and it also fills lastQueryTime and queryTime.
     */
    @Override
    public boolean onLaunch(String arg) {
        setStatus(statusName(DownloadStatus.ToLaunch));
        UserProfileDao profileDao = service.dataStorage.storage.userProfileDao;
        // The select command, with 1 formatted in, runs before either check and whatever their
        // result.
        profileDao.executeCommand(String.format(UserProfileQueries.SELECT_QUERY, 1));
        return (refreshLoginInfo() && refreshQueryTimeConstraint());
    }

    /**
     * cancelStop calls this, so every stop drops the token, ids, arguments and time window;
     * refreshLoginInfo and refreshQueryTimeConstraint must run again before another request.
     */
    @Override
    public boolean onReset() {
        accessToken = null;
        term = "";
        deviceId = "";
        setArgs(null, null, null);
        lastQueryTime = 0;
        queryTime = 0;
        setStatus(statusName(DownloadStatus.ResetIdle));
        return true;
    }

    /**
     * The request layer calls this with the reply body and a status object. Only code 200 is
     * parsed. Any other code posts code.detail as progress and leaves the task running, so its
     * retry schedule decides what happens next.
     */
    public NodeRegisterListener completeListener = (value, code) -> {
        String TAG = getLogTag();
        if (code.code == 200) {
            String.format("mCompleteListener.onComplete : %s , %s", code, value);

            // 解析結果.
            rescheduleRunnable(() -> {
                List<ProfileItem> profileItems = ActivityUtils.parseProfileItems(value);
                // savedCount counts items whose branch set result to true; it is used only for the
                // summary line.
                int savedCount = 0;
                for (ProfileItem item : profileItems) {
                    boolean result = false;
                    // 依範圍序號分類.
                    switch (item.getScope().ordinal()) {
                        case 2: // 首輪資訊.
                            try {
                                // only the first-run info of this watch sets its enable time
                                if (!item.getDevice().equals(deviceId)) {
                                    break;
                                }
                                // The hash value string must parse as a long; a non-numeric value
                                // throws, is logged, and the item counts as not saved.
                                long hash = Long.parseLong(item.getHashValueString());
                                result = service.updateWatchEnableTime(hash);
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.prefix("saveFirstRunInfo.Exception = "), TAG);
                            }
                            break;
                        case 4: // 全域設定.
                        case 5: // 使用者設定.
                            try {
                                // Items for another device are skipped unless they carry the
                                // global-setting key, which is applied whatever device it names.
                                if (!item.getDevice().equals(deviceId) && !item.getHashKey().equals("PREFERENCES_GLOBAL_SETTING")) {
                                    item.getDevice();
                                    break;
                                }

                                // 設置.
                                AppSettings settings = new AppSettings(service.getApplicationContext());

                                // Settings are loaded fresh for each item, so values saved by an
                                // earlier item of the same reply are kept and extended.
                                settings.load();

                                // PREFERENCES_USER_SETTING has no break: after applying clocks and
                                // filters it falls through into the default branch, which saves
                                // the settings.
                                switch (item.getHashKey()) {
                                    case "PREFERENCES_USER_SETTING":
                                        WorldClockController worldClockManager = WorldClockController.getInstance(service);

                                        ArrayList<WorldClockDto> clockZones = new ArrayList<WorldClockDto>();
                                        LinkedHashMap<NotificationCategory, PairingState> filters =
                                                new LinkedHashMap<NotificationCategory, PairingState>();
                                        // applyUserSettings fills settings and the two empty
                                        // collections from the value string; the clocks then go to
                                        // WorldClockController and the filters to FilterManager.
                                        ActivityUtils.applyUserSettings(item.getHashValueString(), settings, clockZones, filters);

                                        // 世界時鐘.
                                        worldClockManager.updateClocks(clockZones);
                                        // 例外名單.
                                        FilterManager filterManager = FilterManager.getInstance(service);
                                        filterManager.applyAllFilters(service, filters);
                                        // 接續儲存設定.
                                    default:
                                        // 官方條款.
                                        if (item.getHashKey().equals("legaldocs")) {
                                            // A legaldocs item breaks out before saving, so
                                            // settings stay unchanged and the item counts as not
                                            // saved.
                                            String.format("savePreference.SyncTime(%d <= %d).ignore"
                                                    , item.getTimeRef(), settings.lastChangeTime);
                                            break;
                                        } else if (item.getHashKey().equals("PREFERENCES_GLOBAL_SETTING")) {
                                            // Only the global-setting key parses its value into
                                            // settings here; any other key that reaches this
                                            // branch only saves the flags and the time below.
                                            ActivityUtils.applyGlobalSettings(item.getHashValueString(), settings);
                                        }
                                        // 反映同步.
                                        settings.needSyncToWatch = true;
                                        // Both flags and lastChangeTime are set before save, so
                                        // the stored settings carry the item's time reference
                                        // along with the sync flags.
                                        settings.hasUploaded = true;
                                        // 異動時.
                                        settings.lastChangeTime = item.getTimeRef();
                                        // 執行儲存.
                                        settings.save();
                                        result = true;
                                        settings.toString();
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.prefix("savePreference.Exception = "), TAG);
                            }
                            break;
                        case 6: // 設定項，不處理
                        case 7: // 設定項，不處理
                        case 8: // 設定項，不處理
                            item.toString();
                            break;
                        default: // preventing dup insert
                            try {
                                // Builds a lookup record from the item, adds the account id and
                                // the to-be-removed flag, and inserts only when getUserProfiles
                                // finds no match; an existing match counts as not saved.
                                UserProfileDto dto = new UserProfileDto();
                                dto.copyFrom(item);
                                dto.setAccount(accessToken.getAccountId());
                                dto.setToBeRemoved(true);
                                if(service.dataStorage.getUserProfiles(dto).size() > 0){
                                    String.format("saveUserProfile(%s).AlreadyExist(%s).Ignore", item, dto);
                                    result = false;
                                }
                                else
                                {
                                    result = service.dataStorage.insertUserProfileWithTimestamp(dto);
                                }
                            }catch(Exception e) {
                                LogHelper.logException(e, LogHelper.prefix("saveUserProfile.Exception = "), TAG);
                            }
                    }

                    if (result) {
                        savedCount++;
                    } else {
                        item.toString();
                    }
                }

                String.format("onReceiveProfileResult.UpdateSuccess(%d/%d)", savedCount, profileItems.size());
                UserProfileDao profileDao = service.dataStorage.storage.userProfileDao;
                // After every item has been handled, the clear command runs and the download time
                // is stored, whether or not any item was saved.
                profileDao.executeCommand(UserProfileQueries.CLEAR_QUERY);
                service.dataStorage.setLastProfileDownloadTime(System.currentTimeMillis());

                // Completion.
                cancelStop();
                sendComplete(statusName(DownloadStatus.Success));
            },0);

        } else {
            // A failed reply is logged and posted as progress only; the task keeps its retry
            // schedule.
            Log.e(TAG, String.format("mCompleteListener.onComplete : %s , %s", code, value));
            postProgress(code.detail);
        }
    };

    /**
     * releaseDispose calls this after cancelStop; it leaves the status at the empty NullEmpty
     * name.
     */
    @Override
    public boolean onClear() {
        setStatus(statusName(DownloadStatus.NullEmpty));
        return true;
    }

    /**
     * 刷新登入資訊.
     */
    public final boolean refreshLoginInfo() {
        String TAG = getLogTag();
        boolean result = false;
        try {
            // The token and both ids are written together under lock; deviceId joins the service's
            // device identifier and service data, and reply items are matched against it.
            synchronized (lock) {
                // 授權憑證.
                accessToken = service.dataStorage.getAccessToken();
                // 裝置碼.
                term = NodeIds.makeNodeId(service.getApplicationContext(), WatchConfig.INSTANCE);
                String majorId, minorId;
                majorId = service.getDeviceIdentifier();
                minorId = service.getServiceData();
                deviceId = NodeIds.makeWatchNodeId(majorId, minorId, WatchConfig.INSTANCE);
            }
            // True only when the token passes isValidToken and both ids pass isValidTerm; an
            // exception thrown before this line leaves the result false.
            result = (AccessToken.isValidToken(accessToken) && ProfileConstant.isValidTerm(term)) && ProfileConstant.isValidTerm(deviceId);
            String.format("refreshLoginInfo=(%s, %s, %s)=%s", accessToken.toString(), term, deviceId, result);
        } catch (Exception e) {LogHelper.logException(e, LogHelper.prefix("refreshLoginInfo.Exception = "), TAG);}
        return result;
    }

    /**
     * 刷新下載時間.
     */
    public final boolean refreshQueryTimeConstraint() {
        boolean result = false;
        SharedPreferencesHelper sharedPreferencesHelper = service.dataStorage.storage.sharedPreferencesHelper;
        // A missing helper or missing preferences throws instead of returning false, so the
        // caller's exception handling decides the outcome.
        if (sharedPreferencesHelper == null) {
            throw LogHelper.newException("DataService", "DataStorage, getLastProfileDownloadTime() mSharedPreferencesHelper is null",
                    "DataService DataStorage, getLastProfileDownloadTime() mSharedPreferencesHelper is null");
        }
        SharedPreferences sharedPreferences = sharedPreferencesHelper.preferences;
        if (sharedPreferences == null) {
            throw LogHelper.newException("DataService", "SharedPreferencesHelper, getLastProfileDownloadTime() mSharedPreferences is null",
                    "DataService SharedPreferencesHelper getLastProfileDownloadTime() mSharedPreferences is null");
        }

        // A missing ProfileDownloadTime preference reads as 0, which is treated as never
        // downloaded.
        long lastTime = sharedPreferences.getLong("ProfileDownloadTime", 0);
        lastQueryTime = lastTime;

        // 距離下次下載時間.
        if (lastQueryTime == 0) {
            result = true;
            queryTime = 0;
        } else {
            queryTime = System.currentTimeMillis();// 當下時間.

            // 逾十二小時就更新.
            result = (queryTime - lastQueryTime > (12 * 60 * 60 * 1000));
        }

        String.format("refreshQueryTimeConstraint=(%d~%d)=%s", lastQueryTime, queryTime, result);
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(Info(%s, %s, %s), Arg(%s, %s, %s), Time(%d~%d))", LOG_TAG, accessToken, term, deviceId, firstArg, secondArg, thirdArg, lastQueryTime, queryTime);
    }

    /**
     * RetryTask calls this after cancelStop when launch fails, when legal docs are not accepted or
     * when retries run out; it only posts Failure to listeners.
     */
    @Override
    public boolean onFailure() {
        sendComplete(statusName(DownloadStatus.Failure));
        return true;
    }

    /****************** Operation ******************/

    /**
     * 套用執行參數.<p>
     *
     * @param arg1 首引數.
     * @param arg2 二引數.
     * @param arg3 三引數.
     */
    public final void setArgs(String arg1, String arg2, String arg3) {
        // The three values are later passed to buildParams for the request; onReset clears them
        // with nulls.
        synchronized (lock) {
            firstArg = arg1;
            secondArg = arg2;
            thirdArg = arg3;
        }
    }

}
