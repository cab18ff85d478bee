/*
 * Uploads locally stored profile data (step records, the watch enable time, preference settings
 * and user profile rows) to a cloud profile service as a RetryTask, then reconciles local storage
 * from the per-item reply. onParamsSet creates pendingItems, onLaunch refreshes credentials and
 * fills the list through the load methods chosen by requestScope, and onExecute sends the list in
 * a ProfileUpdateRequest with completeListener attached. On a 200 reply the listener stores
 * accepted items, deletes rejected local rows, sets the preference and first-run uploaded flags,
 * and then stops the task with Success. accessToken, clientId, deviceId and the request arguments
 * are written under lock by refreshLoginInfo and setArguments; onReset blanks them, and onClear
 * sets pendingItems to null, so onParamsSet must run again before the list is used.
 */
package app.activity;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.ActivityUtils;
import app.cloud.request.ProfileUpdateRequest;
import app.cloud.request.BaseRequest;
import app.net.model.NodeIds;
import app.sync.FilterManager;
import app.data.query.ActivityQueries;
import app.data.query.UserProfileQueries;
import app.node.callbacks.NodeRegisterListener;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.worldclock.WorldClockController;
import app.decommission.DecommissionController;
import app.favorites.FavoriteContactController;
import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import app.cloud.auth.PairingState;
import app.model.NotificationCategory;
import app.model.FilterType;
import device.model.DeviceInfo2;
import app.util.LogHelper;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.models.dtos.ActivityRecordDto;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.models.dtos.UserProfileDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Supplies the RetryTask lifecycle hooks; the base class owns service, lock, status reporting and
 * scheduling, which these hooks call into.
 */
public class ProfileUploadFeature extends RetryTask {
    /**
     * Read from dataStorage by refreshLoginInfo; its token and secret go into the request, and its
     * account id is stamped on every DTO stored from the reply.
     */
    public AccessToken accessToken;
    /**
     * Node id of this phone app from NodeIds.makeNodeId; it is sent with the request and used as
     * the device of the combined-setting preference item.
     */
    public String clientId;
    /**
     * Watch node id; most reply branches accept an item only when its device equals this value,
     * and step items fall back to it when a record has no device.
     */
    public String deviceId;
    /**
     * requestId, requestScope and requestSource are always written together by setArguments; only
     * requestScope changes behaviour, by choosing the loaders in onLaunch.
     */
    public String requestId;
    public String requestScope;
    public String requestSource;
    /**
     * Created in onParamsSet, rebuilt on each onLaunch and sent as a whole by onExecute.
     */
    public List<ProfileItem> pendingItems;

    /**
     * Called by the request with the response body and an error object; code 200 means the body
     * carries per-item results, and any other code only posts error.detail as progress without
     * completing the task.
     */
    public NodeRegisterListener completeListener = (body, error) -> {
        if(error.code == 200) {
            String.format("mCompleteListener.onComplete : %s , %s", error, body);
            // The reconciliation work is handed to rescheduleRunnable with a delay of 0 rather
            // than run inside the callback.
            rescheduleRunnable(() -> {
                int success = 0;
                // Each returned item is handled by its scope and counted in success when its local
                // update returns true.
                List<ProfileItem> res = ActivityUtils.parseProfileItems(body);
                for (ProfileItem item: res) {
                    boolean succeeded = false;
                    switch (item.getScope()) {
                        // Accepted means status code 0 and the item's device equals deviceId;
                        // accepted items are inserted as user profile rows for the current
                        // account, and anything else deletes the matching local row by time and
                        // hash value.
                        case ForTesting:
                            try {
                                if ((item.getStatusCode() == 0) && item.getDevice().equals(deviceId)) {
                                    UserProfileDto dto = new UserProfileDto();
                                    dto.copyFrom(item);
                                    dto.setAccount(accessToken.getAccountId());
                                    dto.setToBeRemoved(false);
                                    succeeded = service.dataStorage.insertUserProfile(dto);
                                } else {
                                    String.format("updateUserProfile.InvalidItem = %s)", item.toString());
                                    // drop the rejected profile entry locally
                                    succeeded = service.dataStorage.storage.userProfileDao.executeCommand(
                                            String.format(UserProfileQueries.DELETE_BY_TIME_AND_VALUE, item.getTimeRef(), item.getHashValueString().replace("'", "''")));
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.newBuilder("updateUserProfile.Exception = "), getLogTag());
                            }
                            break;
                        case ActivityGoal:
                        case Preference:
                            try {
                                // The global-setting key is accepted from any device, but the
                                // user-setting key only for this watch; the combined-setting item
                                // built with clientId matches neither key and so always counts as
                                // not succeeded.
                                if ((item.getStatusCode() == 0) &&
                                        (
                                                (item.getHashKey().equals("PREFERENCES_USER_SETTING") &&
                                                        item.getDevice().equals(deviceId)) ||
                                                        item.getHashKey().equals("PREFERENCES_GLOBAL_SETTING")
                                        )
                                        ) {
                                    AppSettings appSettings = new AppSettings(service.getApplicationContext());
                                    appSettings.load();
                                    // The flag is set only if lastChangeTime has not moved since
                                    // the items were built; for example a reply with timeRef 1000
                                    // against a stored 2000 leaves hasUploaded false, so
                                    // loadPreferenceItems builds the items again on the next
                                    // launch.
                                    if (item.getTimeRef() == appSettings.lastChangeTime) {
                                        appSettings.hasUploaded = true;
                                        appSettings.save();
                                        succeeded = true;
                                        String.format("updatePreference(%s).success", item.toString());
                                    } else {
                                        String.format("updatePreference.mismatch(%s)", appSettings.toString());
                                    }
                                } else {
                                    String.format("updatePreference.InvalidItem = %s mWatchNodeID = %s)", item.toString(), deviceId);
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.newBuilder("updatePreference.Exception = "), getLogTag());
                            }
                            break;
                        case FirstRunInfo:
                            try {
                                // Mirrors loadFirstRunItems, which sets both timeRef and the hash
                                // value to the enable time, so all three values must agree and the
                                // flag must still be unset.
                                if (item.getStatusCode() == 0 && item.getDevice().equals(deviceId)) {
                                    boolean uploaded = service.dataStorage.isFirstRunInfoUploaded();
                                    long enableTime = service.getWatchEnableTime();
                                    long timeRef = item.getTimeRef();
                                    // A hash value that is not a decimal long throws
                                    // NumberFormatException, which the catch below logs and the
                                    // item counts as not succeeded.
                                    long hashKey = Long.parseLong(item.getHashValueString());
                                    if(!uploaded && (enableTime == timeRef && timeRef == hashKey)) {
                                        service.dataStorage.setFirstRunInfoUploaded(true);
                                        succeeded = true;
                                        String.format("updateFirstRunInfo(%s).success", item);
                                    } else {
                                        String.format("updateFirstRunInfo.mismatch(%s, %d, %d, %d)", uploaded, enableTime, timeRef, hashKey);
                                    }
                                } else {
                                    Log.e(getLogTag(), String.format("updateFirstRunInfo.InvalidItem = %s)", item.toString()));
                                }
                            } catch(Exception e) {
                                LogHelper.logException(e, LogHelper.newBuilder("updateFirstRunInfo.Exception = "), getLogTag());
                            }
                            break;
                        case ActivityStep:
                            try {
                                // An accepted step item is stored again as a posted, non-temporary
                                // record carrying the server's post time; a rejected one deletes
                                // the local record with the same event time and step count.
                                if(item.getStatusCode() == 0 && item.getDevice().equals(deviceId)) {
                                    ActivityRecordDto dto = new ActivityRecordDto();
                                    dto.setEventTime(item.getTimeRef());
                                    dto.setStepCount(Long.parseLong(item.getHashValue().toString()));
                                    dto.setReference(item.getReference());
                                    dto.setAccount(accessToken.getAccountId());
                                    dto.setDevice(item.getDevice());
                                    dto.setHashKey(item.getHashKey());
                                    dto.setPostTime(item.getPostTime());
                                    dto.setPosted(true);
                                    dto.setTemp(false);
                                    succeeded = service.dataStorage.insertActivityRecord(dto);
                                } else {
                                    String.format("updateActivityRecord.InvalidItem = %s)", item.toString());
                                    // drop the rejected step record locally
                                    succeeded = service.dataStorage.storage.activityRecordDao.executeCommand(
                                            String.format(ActivityQueries.DELETE_BY_TIME_AND_STEPS, item.getTimeRef(), Long.parseLong(item.getHashValue().toString())));
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.newBuilder("updateActivityRecord.Exception = "), getLogTag());
                            }
                            break;
                        // Replies for these scopes are not applied locally and are counted as
                        // failures.
                        case Notification:
                        case ContactList:
                        case WorldClock:
                            succeeded = false;
                            item.toString();
                            break;
                        // Scopes not named above, such as plain user profile entries, take the
                        // same insert-or-delete path as ForTesting.
                        default:
                            try {
                                if ((item.getStatusCode() == 0) && item.getDevice().equals(deviceId)) {
                                    UserProfileDto dto = new UserProfileDto();
                                    dto.copyFrom(item);
                                    dto.setAccount(accessToken.getAccountId());
                                    dto.setToBeRemoved(false);
                                    succeeded = service.dataStorage.insertUserProfile(dto);
                                } else {
                                    String.format("updateUserProfile.InvalidItem = %s)", item.toString());
                                    // Single quotes in the hash value are doubled, as SQL string
                                    // literals require, before it is formatted into
                                    // DELETE_BY_TIME_AND_VALUE; for example O'Neil becomes
                                    // O''Neil.
                                    succeeded = service.dataStorage.storage.userProfileDao.executeCommand(
                                            String.format(UserProfileQueries.DELETE_BY_TIME_AND_VALUE, item.getTimeRef(), item.getHashValueString().replace("'", "''")));
                                }
                            } catch (Exception e) {
                                LogHelper.logException(e, LogHelper.newBuilder("updateUserProfile.Exception = "), getLogTag());
                            }
                            break;
                    }

                    if (succeeded) {
                        success++;
                    } else {
                        item.toString();
                    }
                }
                // However many items succeeded, the task stops and reports Success once the whole
                // reply has been walked.
                String.format("onReceiveProfileResult.UpdateSuccess(%d/%d)", success, res.size());
                cancelStop();
                sendComplete(RetryTask.statusName(DownloadStatus.Success));
            }, 0L);
        } else {
            Log.e(getLogTag(), String.format("mCompleteListener.onComplete : %s , %s", error, body));
            postProgress(error.detail);
        }
    };

    @Override
    public boolean onParamsSet(Map<String, String> arguments) {
        // The arguments map is not read; this only prepares an empty list and an idle status.
        pendingItems = new ArrayList<ProfileItem>();
        setStatus(RetryTask.statusName(DownloadStatus.ResetIdle));
        return true;
    }

    @Override
    public String getLogTag() {
        return "FN123(ProfileUpload)";
    }

    @Override
    public String toString() {
        return String.format("%s(Info(%s, %s, %s), Arg(%s, %s, %s), List=%d)", getLogTag(),
                accessToken, clientId, deviceId,
                requestId, requestScope, requestSource,
                pendingItems.size());
    }

    @Override
    public boolean onLaunch(String reference) {
        // The refresh result is returned, but loading still proceeds so that the loaders see the
        // current deviceId and clientId.
        setStatus(RetryTask.statusName(DownloadStatus.ToLaunch));
        boolean launched = refreshLoginInfo();
        if(pendingItems.size() > 0) {
            pendingItems.clear();
        }
        // Notification, ContactList and WorldClock leave the list empty, so onExecute completes
        // without sending; Undefined and any unlisted scope load all four kinds.
        ProfileConstant.DataScope requestedScope = ProfileConstant.parseDataScope(requestScope);
        switch (requestedScope) {
            case ActivityStep:
                // for activity step record
                pendingItems.addAll(loadActivityItems());
                break;
            case ActivityGoal:
            case Preference:
                // for user preference
                pendingItems.addAll(loadPreferenceItems());
                break;
            case FirstRunInfo:
                // for first-run information
                pendingItems.addAll(loadFirstRunItems());
                break;
            case Notification:
            case ContactList:
            case WorldClock:
                break;
            case Undefined:
            default:
                // upload every kind of data
                pendingItems.addAll(loadFirstRunItems());
                pendingItems.addAll(loadPreferenceItems());
                pendingItems.addAll(loadActivityItems());
                pendingItems.addAll(loadUserProfileItems());
                break;
        }

        String.format("composeUploadItemList@(%s, %s, %s) = %d", requestId, requestScope, requestSource, pendingItems.size());
        return launched;
    }

    @Override
    public boolean onExecute() {
        boolean result = false;
        try {
            // no upload unless the controller is in normal mode
            if (!DecommissionController.getInstance().isNormalMode()) {
                cancelStop();
                sendComplete(RetryTask.statusName(DownloadStatus.Completed));
                result = true;
            } else {
                pendingItems.size();
                // An empty list ends the task as Completed instead of sending an empty request.
                if(pendingItems.size() > 0) {
                    // Credentials are re-read before sending; invalid ones end the task as Failure
                    // and the method returns false.
                    if (refreshLoginInfo()) {
                        boolean isOnline = ActivityUtils.isNetworkAvailable(service);
                        boolean notTriggered = !service.syncTriggered;
                        // Sending needs a network and no sync in progress; otherwise CantSend is
                        // posted and the method returns false, leaving the task running.
                        if(isOnline && notTriggered) {
                            String dataToken = accessToken.getAccessToken();
                            // The request carries the token, clientId, the token's secret and the
                            // current pendingItems list.
                            BaseRequest request = new ProfileUpdateRequest(dataToken, clientId, accessToken.getSecret(), pendingItems);
                            request.execute(WatchConfig.INSTANCE.displayName);
                            request.addListener(completeListener);
                            // The final status comes later through completeListener, not from this
                            // return value.
                            postProgress(RetryTask.statusName(DownloadStatus.SentWait));
                            result = true;
                        } else {
                            String.format("onExecuteFeature.!(%s && %s).CantSend", isOnline, notTriggered);
                            postProgress(RetryTask.statusName(DownloadStatus.CantSend));
                        }
                    } else {
                        Log.e(getLogTag(), "onExecuteFeature.refreshLoginInfo.expire");
                        cancelStop();
                        sendComplete(RetryTask.statusName(DownloadStatus.Failure));
                    }
                } else {
                    cancelStop();
                    sendComplete(RetryTask.statusName(DownloadStatus.Completed));
                }
            }
        } catch(Exception e) {
            // Any exception is logged and the method returns false.
            LogHelper.logException(e, LogHelper.newBuilder("onExecuteFeature.Exception = "), getLogTag());
        }
        return result;
    }

    @Override
    public boolean onFailure() {
        // Reports Failure through sendComplete and returns true.
        sendComplete(RetryTask.statusName(DownloadStatus.Failure));
        return true;
    }

    @Override
    public boolean onReset() {
        // Blanks credentials and arguments and empties the list but keeps it, unlike onClear,
        // which drops the list itself.
        accessToken = null;
        clientId = "";
        deviceId = "";
        setArguments(null, null, null);
        pendingItems.clear();
        setStatus(RetryTask.statusName(DownloadStatus.ResetIdle));
        return true;
    }

    @Override
    public boolean onClear() {
        // After this, onLaunch, onExecute, onReset and toString all need onParamsSet to create the
        // list again.
        pendingItems = null;
        setStatus(RetryTask.statusName(DownloadStatus.NullEmpty));
        return true;
    }

    /**
     * Builds one STEP_COUNT item per stored activity record with a non-zero step count; a database
     * error is logged and whatever was built so far is returned.
     */
    public final List<ProfileItem> loadActivityItems() {
        List<ProfileItem> activityItems = new LinkedList<>();
        try {
            List<ActivityRecordDto> dtos = service.dataStorage.storage.activityRecordDao.queryActivityRecords(ActivityQueries.SELECT_ALL_RECORDS);
            for(ActivityRecordDto dto : dtos) {
                if(dto.getStepCount() == 0) continue;
                ProfileItem item = new ProfileItem();
                // Changing the calendar's zone to UTC keeps the same instant, so timeRef equals
                // the stored eventTime in epoch milliseconds, for example 1000 stays 1000.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dto.getEventTime());
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                item.setTimeRef(cal.getTimeInMillis());
                // A null or empty record device falls back to deviceId.
                item.setDevice(dto.getDevice() != null && !dto.getDevice().isEmpty() ? dto.getDevice() : deviceId);
                item.setScope("STEP_COUNT");
                item.setHashValue(dto.getStepCount());
                item.setDataType("scamall/integer");
                activityItems.add(item);
                item.toString();
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("loadActivityStep.Exception = "), getLogTag());
        }
        return activityItems;
    }

    /**
     * Returns at most one item, and only while the first-run info is not marked uploaded and the
     * enable time is positive.
     */
    public final List<ProfileItem> loadFirstRunItems() {
        List<ProfileItem> firstRunItems = new LinkedList<>();
        try {
            boolean hasUploadedFirstRunInfo = service.dataStorage.isFirstRunInfoUploaded();
            long enableTime = service.getWatchEnableTime();
            if (!hasUploadedFirstRunInfo && enableTime > 0) {
                ProfileItem item = new ProfileItem();
                // timeRef and the hash value are both the enable time, which is exactly what
                // completeListener checks before setting the uploaded flag.
                item.setTimeRef(enableTime);
                item.setDevice(deviceId);
                item.setScope("FIRSTRUN_INFO");
                item.setHashKey("ENABLE_TIME");
                item.setHashValue(enableTime);
                item.setDataType("scamall/integer");
                firstRunItems.add(item);
                item.toString();
            } else {
                String.format("loadFirstRunInfo(%s, %d).ignore", hasUploadedFirstRunInfo, enableTime);
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("loadFirstRunInfo.Exception = "), getLogTag());
        }
        return firstRunItems;
    }

    /**
     * Builds three PREFERENCES items (global, user and combined) sharing lastChangeTime, or none
     * once hasUploaded is true.
     */
    public final List<ProfileItem> loadPreferenceItems() {
        List<ProfileItem> preferenceItems = new LinkedList<>();
        try {
            AppSettings appSettings = new AppSettings(service.getApplicationContext());
            appSettings.load();
            WorldClockController wcc = WorldClockController.getInstance(service);
            if(!appSettings.hasUploaded) {
                // A zero change time is replaced by the current time and saved, so the value sent
                // equals the value completeListener later compares against.
                if (appSettings.lastChangeTime == 0) {
                    appSettings.lastChangeTime = System.currentTimeMillis();
                    appSettings.save();
                }
                // global
                ProfileItem globalItem = new ProfileItem();
                globalItem.setTimeRef(appSettings.lastChangeTime);
                globalItem.setScope("PREFERENCES");
                globalItem.setHashKey("PREFERENCES_GLOBAL_SETTING");
                JSONObject global = new JSONObject();
                try {
                    global.put("GoalSteps", appSettings.dailyGoalStep);
                } catch (Exception e) {
                    // If the JSON cannot be built the item is still sent, with an empty string as
                    // its value.
                    global = null;
                }
                globalItem.setHashValue(global != null ? global.toString() : "");
                globalItem.setDataType("application/json");
                preferenceItems.add(globalItem);
                globalItem.toString();
                // user
                ProfileItem userItem = new ProfileItem();
                userItem.setTimeRef(appSettings.lastChangeTime);
                userItem.setDevice(deviceId);
                userItem.setScope("PREFERENCES");
                userItem.setHashKey("PREFERENCES_USER_SETTING");
                // A category is enabled unless its name appears in the CATEGORY_FILTER values;
                // CALL carries only that flag, CALENDAR and FAVORITES pass -1 in place of a
                // countItems value, and the rest pass countItems plus their filtered names.
                HashMap<NotificationCategory, PairingState> filter = new HashMap<>();
                List<String> blocked = service.getFilterValues(FilterType.CATEGORY_FILTER.code);
                filter.put(NotificationCategory.CALL, new PairingState(!blocked.contains(NotificationCategory.CALL.name())));
                filter.put(NotificationCategory.CALENDAR, new PairingState(!blocked.contains(NotificationCategory.CALENDAR.name()),
                        -1, getFilteredNames(NotificationCategory.CALENDAR)));
                filter.put(NotificationCategory.MESSAGING, new PairingState(!blocked.contains(NotificationCategory.MESSAGING.name()),
                        countItems(NotificationCategory.MESSAGING), getFilteredNames(NotificationCategory.MESSAGING)));
                filter.put(NotificationCategory.EMAIL, new PairingState(!blocked.contains(NotificationCategory.EMAIL.name()),
                        countItems(NotificationCategory.EMAIL), getFilteredNames(NotificationCategory.EMAIL)));
                filter.put(NotificationCategory.SOCIAL, new PairingState(!blocked.contains(NotificationCategory.SOCIAL.name()),
                        countItems(NotificationCategory.SOCIAL), getFilteredNames(NotificationCategory.SOCIAL)));
                filter.put(NotificationCategory.FAVORITES, new PairingState(!blocked.contains(NotificationCategory.FAVORITES.name()),
                        -1, getFilteredNames(NotificationCategory.FAVORITES)));
                filter.put(NotificationCategory.OTHERS, new PairingState(!blocked.contains(NotificationCategory.OTHERS.name()),
                        countItems(NotificationCategory.OTHERS), getFilteredNames(NotificationCategory.OTHERS)));

                // buildUserSettings combines the loaded settings, the world clocks and the
                // category filter map into this item's value.
                userItem.setHashValue(ActivityUtils.buildUserSettings(appSettings, wcc.getClocks(), filter));
                userItem.setDataType("application/json");
                preferenceItems.add(userItem);
                userItem.toString();
                // device
                ProfileItem deviceItem = new ProfileItem();
                deviceItem.setTimeRef(appSettings.lastChangeTime);
                // This item is tagged with the phone's clientId, not the watch's deviceId.
                deviceItem.setDevice(clientId);
                deviceItem.setScope("PREFERENCES");
                deviceItem.setHashKey("PREFERENCES_COMBINED_SETTING");
                JSONObject device = new JSONObject();
                try {
                    // getRawOffset is the standard offset in milliseconds without daylight saving;
                    // a zone at UTC+1 gives 3600000.
                    device.put("LocalTimeZoneOffset", TimeZone.getDefault().getRawOffset());
                } catch (Exception e) {
                    device = null;
                }
                deviceItem.setHashValue(device != null ? device.toString() : "");
                deviceItem.setDataType("application/json");
                preferenceItems.add(deviceItem);
                deviceItem.toString();
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("loadPreference.Exception = "), getLogTag());
        }
        return preferenceItems;
    }

    /**
     * Converts every row returned by SELECT_ALL_PROFILES, formatted with 0 and 0, into an upload
     * item; a query error yields the rows converted so far.
     */
    private List<ProfileItem> loadUserProfileItems() {
        List<ProfileItem> profileItems = new LinkedList<>();
        try {
            List<UserProfileDto> list = service.dataStorage.storage.userProfileDao.queryUserProfiles(
                    String.format(UserProfileQueries.SELECT_ALL_PROFILES, 0, 0));
            for(UserProfileDto dto : list) {
                ProfileItem item = dto.convertTo();
                profileItems.add(item);
                item.toString();
            }
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("loadUserProfile.Exception = "), getLogTag());
        }
        return profileItems;
    }

    /**
     * Re-reads the token and both node ids under lock; the result is true only if the token is
     * valid and both ids pass isValidTerm, and an exception thrown while reading leaves it false.
     */
    public final boolean refreshLoginInfo() {
        boolean hasLoggedIn = false;
        try {
            synchronized (lock) {
                accessToken = service.dataStorage.getAccessToken();
                clientId = NodeIds.makeNodeId(service.getApplicationContext(), WatchConfig.INSTANCE);
                deviceId = NodeIds.makeWatchNodeId(service.getDeviceIdentifier(), service.getServiceData(), WatchConfig.INSTANCE);
            }
            hasLoggedIn = AccessToken.isValidToken(accessToken) && ProfileConstant.isValidTerm(clientId) && ProfileConstant.isValidTerm(deviceId);
            String.format("refreshLoginInfo=(%s, %s, %s)=%s", accessToken.toString(), clientId, deviceId, hasLoggedIn);

        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newBuilder("refreshLoginInfo.Exception = "), getLogTag());
        }
        return hasLoggedIn;
    }

    /**
     * Sets the three request arguments under the same lock refreshLoginInfo uses; onReset passes
     * nulls here.
     */
    public final void setArguments(String id, String scope, String source) {
        synchronized (lock) {
            requestId = id;
            requestScope = scope;
            requestSource = source;
        }
    }

    /**
     * Returns the FilterManager priority of the first package of an EMAIL, MESSAGING, SOCIAL or
     * OTHERS source list, and -1 for any other category.
     */
    public final int countItems(NotificationCategory category) {
        ArrayList<String> pkgNames = new ArrayList<>();
        switch (category) {
            case EMAIL:
                pkgNames = new ArrayList<>(NotificationSourceManager.getInstance().getEmailPackages(service));
                break;
            case MESSAGING:
                pkgNames = new ArrayList<>(NotificationSourceManager.getInstance().getSmsKeys());
                break;
            case SOCIAL:
                pkgNames = new ArrayList<>(NotificationSourceManager.getInstance().getSocialPackages(service));
                break;
            case OTHERS:
                pkgNames = new ArrayList<>(NotificationSourceManager.getInstance().getUnclassifiedPackages(service));
                // The two calendar packages are dropped from the unclassified list before the
                // first entry is taken.
                pkgNames.remove("com.google.android.calendar");
                pkgNames.remove("com.android.calendar");
                break;
            default:
                return -1;
        }
        // 3 is returned when the priority lookup throws, including for an empty package list,
        // where get(0) fails.
        int count = 3;
        try {
            count = FilterManager.getInstance(service).getPriority(pkgNames.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Lists what a category lets through: calendar ids, favourite contacts, or installed packages
     * filtered by the package list mode; STYLE_CONTENT gives an empty list.
     */
    public final ArrayList<String> getFilteredNames(NotificationCategory category) {
        ArrayList<String> result = new ArrayList<>();
        switch (category) {
            case CALENDAR:
                FilterManager filterManager = FilterManager.getInstance(service);
                result = new ArrayList<>();
                // Without READ_CALENDAR the calendar list stays empty; with it, the timestamp of
                // each calendar, as a string, is kept unless it appears in the CALENDAR_FILTER
                // values.
                boolean hasPermission = ContextCompat.checkSelfPermission(filterManager.context, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;
                if(hasPermission) {
                    List<DeviceInfo2> calendars = service.getAllCalendars();
                    List<String> filteredIds = service.getFilterValues(FilterType.CALENDAR_FILTER.code);
                    for (DeviceInfo2 info : calendars) {
                        String id = String.valueOf(info.timestamp);
                        if(!filteredIds.contains(id)) {
                            result.add(id);
                        }
                    }
                }
                break;
            case FAVORITES:
                List<FavoriteListDto> favorites = FavoriteContactController.getInstance(service).getFavoriteContacts();
                for (FavoriteListDto dto : favorites) {
                    // Each favourite is written as callerID:name.
                    String name = String.format("%s:%s", dto.getCallerID(), dto.getName());
                    result.add(name);
                }
                break;
            case STYLE_CONTENT:
                break;
            default:
                List<String> installedPackages = FilterManager.getInstance(service).getPackagesFor(category);
                FilterManager filterManager2 = FilterManager.getInstance(service);
                ListMode listMode = filterManager2.store.getListMode(FilterKind.PACKAGE);
                LinkedList<String> packageFilterValues = new LinkedList<>(filterManager2.store.getEntries(FilterKind.PACKAGE));
                result = new ArrayList<>();
                for (String pkgName : installedPackages) {
                    // A whitelist keeps only listed packages and a blacklist keeps only unlisted
                    // ones; for example with a blacklist holding one of three installed packages,
                    // two are returned, and any other list mode returns none.
                    if ((listMode == ListMode.WHITELIST && packageFilterValues.contains(pkgName))
                            || (listMode == ListMode.BLACKLIST && !packageFilterValues.contains(pkgName))) {
                        result.add(pkgName);
                    }
                }
                break;
        }
        return result;
    }
}
