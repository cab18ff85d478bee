/*
 * Downloads the user's activity history from the cloud as a retryable task and stores it locally
 * as step-count records, only while no earlier download has finished. onLaunch and onExecute check
 * the stored token and node terms through refreshLoginInfo, then send an EventQueryRequest.
 * completeListener hands the response to a worker thread running processDownloadedData, which
 * parses, sorts and inserts the records in batches before finishDownload stamps the download time.
 * Progress runs from 5 to 45 while the request runs, 50 after parsing, up to 95 while saving and
 * 100 at the end.
 */
package app.activity;

import android.util.Log;

import app.util.ActivityUtils;

import app.node.callbacks.CodeListener;
import app.node.callbacks.NodeRegisterListener;
import app.net.model.NodeIds;
import app.cloud.request.BaseRequest;
import app.cloud.request.EventQueryRequest;

import app.settings.WatchConfig;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.ProfileConstant;
import com.hp.models.cloudservicemodel.ProfileItem;
import com.hp.models.dtos.ActivityRecordDto;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ActivityDownloadFeature extends RetryTask {
    /**
     * Written only by setCredentials, under lock; onExecute sends these three values as request
     * parameters.
     */
    public String userId;
    public String deviceId;
    public String sessionKey;
    public String agreementTerm;

    public String agreementTermSecondary;
    /**
     * Filled by refreshLoginInfo; its token and secret sign the request and its account id is
     * written into every saved record.
     */
    public AccessToken accessToken;
    /**
     * At most one request is kept: startRequest and onReset cancel the old one before dropping it.
     */
    public EventQueryRequest currentRequest;


    /**
     * A response that is not HTTP 200 with description "0" removes any queued task and launch
     * runnables and posts a single fresh taskRunnable instead of failing. A good response still
     * needs a valid service token; without one the task fails and stops.
     */
    public NodeRegisterListener completeListener = (data, result) -> {
        String.format("mCompleteListener.onComplete : %s , %s", result, data);
        if (result.code != 200 || !result.description.equals("0")) {
            Log.e("FN123(ActivityDownload)", String.format("mCompleteListener.onComplete : %s , %s", result, data));
            postProgress(result.detail);
            handler.removeCallbacks(taskRunnable);
            handler.removeCallbacks(launchRunnable);
            handler.post(taskRunnable);
            return;
        }
        AccessToken tokenAA = service.getAccessToken();

        if (tokenAA == null || !tokenAA.isValidToken()) {
            sendComplete(statusName(DownloadStatus.Failure));
            cancelStop();
            return;
        }

        // Parsing and saving run off the callback thread. Any exception, such as a non-numeric
        // step count, writes 0 back as the last download time so isFirstDownload lets a later run
        // try again, then reports failure.
        Runnable runnable = () -> {
            try {
                processDownloadedData(data);
            } catch (Exception e) {
                Log.e("FN123(ActivityDownload)", "Activity download thread interrupt");
                service.dataStorage.setLastActivityDownloadTime(0L);
                sendComplete(statusName(DownloadStatus.Failure));
                cancelStop();
            }

        };
        // An earlier worker is interrupted and replaced, so the field tracks only the newest
        // download.
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }

        workerThread = null;
        workerThread = new Thread(runnable);
        workerThread.start();
        postProgress(statusName(DownloadStatus.SentWait));
    };
    /**
     * Maps request progress codes onto 5..45: codes up to 10 give 5, others give round((code - 10)
     * / 90 * 40 + 5), so code 55 gives 25 and code 100 gives 45.
     */
    public CodeListener progressListener = (code) -> {
        if (code <= 10) {
            updateProgress(5);
        } else {
            updateProgress(Math.round((code - 10) / 90.0F * 40.0F + 5.0F));
        }

        postProgress(statusName(DownloadStatus.SentWait));
    };

    @Override
    public String getLogTag() {
        return "FN123(ActivityDownload)";
    }

    @Override
    public boolean onParamsSet(Map<String, String> params) {
        setStatus(statusName(DownloadStatus.ResetIdle));

        return true;
    }

    @Override
    public boolean onLaunch(String id) {

        setStatus(statusName(DownloadStatus.ToLaunch));
        // Stored records are cleared on every launch; because of &&, isFirstDownload is consulted
        // only when refreshLoginInfo succeeds.
        service.dataStorage.storage.activityRecordDao.clearRecord();
        return refreshLoginInfo() && isFirstDownload();
    }

    @Override
    public boolean isRequestPending() {
        // Relies on statusName(DownloadStatus.SentWait) giving the text "SentWait".
        return statusText.equals("SentWait");
    }

    @Override
    public boolean onReset() {
        // Drops login state, credentials and any live request so the next launch starts again from
        // refreshLoginInfo.
        accessToken = null;
        agreementTerm = agreementTermSecondary = "";
        setCredentials(null, null, null);
        setStatus(statusName(DownloadStatus.ResetIdle));
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;

        }

        return true;
    }

    @Override
    public boolean onFailure() {
        sendComplete(statusName(DownloadStatus.Failure));
        return true;
    }

    @Override
    public boolean onExecute() {
        boolean started = false;

        try {
            // An earlier finished download (nonzero timestamp) reports success without sending
            // anything. Otherwise the request needs valid login info, a network and no sync in
            // progress, and each refusal reports failure and stops; the method returns true only
            // when a request was sent.
            if (isFirstDownload()) {
                if (refreshLoginInfo()) {
                    boolean canSend = ActivityUtils.isNetworkAvailable(service);
                    boolean notSyncing = !service.syncTriggered;
                    if (canSend && notSyncing) {
                        startRequest(accessToken.getAccessToken(), agreementTerm, accessToken.getSecret(), ActivityUtils.buildParams(userId, deviceId, sessionKey));
                        postProgress(statusName(DownloadStatus.SentWait));
                        started = true;
                    } else {
                        String.format("onExecuteFeature.!(%s && %s).CantSend", canSend, notSyncing);
                        sendComplete(statusName(DownloadStatus.Failure));
                        cancelStop();
                    }
                } else {
                    Log.e("FN123(ActivityDownload)", "onExecuteFeature.refreshLoginInfo.expire");
                    sendComplete(statusName(DownloadStatus.Failure));
                    cancelStop();
                }
            } else {
                sendComplete(statusName(DownloadStatus.Success));
            }
        } catch (Exception e) {
            Log.e("FN123(ActivityDownload)", "onExecuteFeature.Exception = " + e.getMessage());
            sendComplete(statusName(DownloadStatus.Failure));
            cancelStop();
        }

        return started;
    }

    @Override
    public boolean onClear() {
        setStatus(statusName(DownloadStatus.NullEmpty));
        return true;
    }

    public final boolean refreshLoginInfo() {
        boolean billing_term_exists;
        try {
            // The token and both node terms are replaced together under lock, the same lock
            // setCredentials uses.
            synchronized (lock) {
                accessToken = service.dataStorage.getAccessToken();
                agreementTerm = NodeIds.makeNodeId(service.getApplicationContext(), WatchConfig.INSTANCE);

                this.agreementTermSecondary = NodeIds.makeWatchNodeId(service.getDeviceIdentifier(), service.getServiceData(), WatchConfig.INSTANCE);
            }

            // Login info counts only if the token and both terms are valid; any exception while
            // reading them makes the method return false.
            billing_term_exists = AccessToken.isValidToken(accessToken) && ProfileConstant.isValidTerm(agreementTerm) && ProfileConstant.isValidTerm(agreementTermSecondary);
        } catch (Exception e) {
            Log.e("FN123(ActivityDownload)", "refreshLoginInfo.Exception = " + e.getMessage());
            return false;
        }

        try {
            String.format("refreshLoginInfo=(%s, %s, %s)=%s", accessToken.toString(), agreementTerm, agreementTermSecondary, billing_term_exists);
        } catch (Exception e) {
            Log.e("FN123(ActivityDownload)", "refreshLoginInfo.Exception = " + e.getMessage());
        }

        return billing_term_exists;
    }

    /**
     * A stored time of 0 means no download has finished: finishDownload stamps the current time
     * and the worker's failure path writes 0 back.
     */
    public boolean isFirstDownload() {
        return service.dataStorage.getLastActivityDownloadTime() == 0L;
    }

    /**
     * Ends a successful run: removes leftover temp rows, records the time so later runs skip the
     * download, then reports 100 and success.
     */
    public final void finishDownload() {
        service.dataStorage.storage.activityRecordDao.deleteTempJunk();
        service.dataStorage.setLastActivityDownloadTime(System.currentTimeMillis());
        updateProgress(100);
        postProgress(statusName(DownloadStatus.SentWait));
        sendComplete(statusName(DownloadStatus.Success));
        cancelStop();
    }

    public final void processDownloadedData(String data) {
        List<ProfileItem> profileItemList = ActivityUtils.parseProfileItems(data);
        // Items are saved in their natural sort order. An empty list finishes at once and still
        // stamps the download time.
        Collections.sort(profileItemList);
        updateProgress(50);
        postProgress(statusName(DownloadStatus.SentWait));
        if (profileItemList.size() <= 0) {
            finishDownload();
        } else {
            LinkedList<ActivityRecordDto> records = new LinkedList<>();
            // Old temp rows are removed before the new rows, each marked temp, are inserted.
            service.dataStorage.storage.activityRecordDao.deleteTempData();
            for (int i = 0; i < profileItemList.size(); ++i) {
                ProfileItem item = profileItemList.get(i);
                ActivityRecordDto activityRecordDto = new ActivityRecordDto();
                // The calendar keeps the instant given to setTimeInMillis; the zone changes alter
                // only its field values, so the event time is getTimeRef() in milliseconds.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(item.getTimeRef());
                calendar.setTimeZone(TimeZone.getDefault());
                activityRecordDto.setEventTime(calendar.getTimeInMillis());
                // The hash value string must parse as a long; otherwise NumberFormatException
                // reaches the worker's catch and the download fails.
                activityRecordDto.setStepCount(Long.parseLong(item.getHashValueString()));
                activityRecordDto.setUploadTime(item.getPostTime());
                activityRecordDto.setUploaded(true);
                activityRecordDto.setReference(item.getReference());
                activityRecordDto.setAccount(accessToken.getAccountId());
                activityRecordDto.setDevice(item.getDevice());
                activityRecordDto.setHashKey(item.getHashKey());
                activityRecordDto.setPostTime(item.getPostTime());
                activityRecordDto.setPosted(true);
                activityRecordDto.setTemp(true);
                records.add(activityRecordDto);
                int progressValue;
                // records are saved in batches of 500
                if (records.size() >= 500) {
                    // A failed batch insert aborts the whole run; batches already inserted stay in
                    // storage.
                    if (!service.dataStorage.insertActivityRecords(records)) {
                        sendComplete(statusName(DownloadStatus.Failure));
                        cancelStop();
                        return;
                    }
                    // Clearing only after a successful insert saves each record once; the rest is
                    // inserted after the loop.
                    records.clear();
                }

                // Saving covers 50..95: with 200 items, the hundredth gives 50 + 100 * 45 / 200 =
                // 72 by integer division, and the last gives 95.
                progressValue = 5 + 40 + 5 + (i + 1) * 45 / profileItemList.size();
                // Progress is posted only when it rises, so runs with more items than percent
                // steps do not post for every record.
                if (progressValue - progress > 0) {
                    updateProgress(progressValue);
                    postProgress(statusName(DownloadStatus.SentWait));
                }
            }
            if (service.dataStorage.insertActivityRecords(records)) {
                finishDownload();
            } else {
                sendComplete(statusName(DownloadStatus.Failure));
                cancelStop();
            }
        }

    }

    public final void setCredentials(String userId, String deviceId, String sessionKey) {
        synchronized (lock) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.sessionKey = sessionKey;
        }
    }

    /**
     * Cancels any earlier request, then encodes the header map and appends it to the configured
     * display name to form the execute argument.
     */
    public final void startRequest(String accessToken, String agreementTerm, String accessSecret, Map<String, String> headers) {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }

        String encodedHeader = ActivityUtils.encodeParams(headers);

        currentRequest = new EventQueryRequest(accessToken, agreementTerm, accessSecret, 0L, 0L, 0L, 0L);
        // Listeners are attached before execute, so no completion or progress event can be
        // missed.
        currentRequest.addListener(completeListener);
        currentRequest.manageListeners(BaseRequest.ListenerEvent.AddNew, progressListener);
        currentRequest.execute(WatchConfig.INSTANCE.displayName + encodedHeader);

    }

}
