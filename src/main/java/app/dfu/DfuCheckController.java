/*
 * Schedules cloud firmware-update checks on its own handler thread and records whether the reply
 * offers any update. initialize must run first, because it creates the thread and handler that
 * every scheduling call posts to; dispose tears them down again. launchRefreshCheck queues
 * checkRunnable, which either registers the device nodes first and continues from the registration
 * callback, or checks directly. The signed request reports back through checkCompleteListener,
 * which parses the reply on the handler thread and books the next run a day later. Login fields,
 * flags and the parsed result are written under lock from both the caller's thread and the handler
 * thread.
 */
package app.dfu;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.cloud.auth.FirmwareCheckParser;
import app.cloud.request.BaseRequest;
import app.cloud.request.SignedPostRequest;
import app.util.ActivityUtils;
import app.data.SharedPreferencesHelper;
import app.decommission.DecommissionController;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.net.model.RegNode;
import app.node.callbacks.NodeRegisterListener;
import app.settings.WatchConfig;
import app.sync.NodeRegisterHelper;
import app.util.LogHelper;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.FirmwareCheckJSON;

import java.util.Iterator;

public class DfuCheckController {

    /**
     * Guards the flags, login fields and service references, which are written both from the
     * caller's thread and from the check thread.
     */
    public final Object lock = new Object();
    public HandlerThread checkThread;
    public Handler checkHandler;
    public MainService mainService;
    public NodeRegisterHelper nodeRegister;

    public FirmwareCheckParser firmwareChecker;
    public FirmwareCheckJSON checkResult;

    public boolean checkRunning;
    public boolean registered;
    public String accessToken;
    public String secret;
    public String deviceId;
    public String nodeReference;

    public void initialize(MainService mainService) {
        try {
            // One looper thread runs every check, registration result and parse in turn; if
            // creating it throws, checkHandler stays null and later start and stop calls only log.
            checkThread = new HandlerThread("DfuCtrl.Check");
            checkThread.start();
            checkHandler = new Handler(checkThread.getLooper());
        }
        catch(Exception e) { LogHelper.logException(e, LogHelper.newBuilder("initialize.Exception = "), "DfuCtrl.Check"); }

        synchronized(lock) {
            checkRunning = false;
            registered = false;
            this.mainService = mainService;
            nodeRegister = new NodeRegisterHelper();
            firmwareChecker = new FirmwareCheckParser();
            checkResult = null;
        }
        // Empty strings leave the controller with no usable login until refreshLoginInfo fills it
        // from the access token.
        setLoginInfo("", "", "", "");
        String.format("initialize@%s", toString());
    }

    public void dispose() {
        String.format("dispose@%s", toString());
        // The queued check is removed before the fields it reads are cleared.
        stopCoreRunnable();
        setLoginInfo("", "", "", "");
        synchronized(lock) {
            checkRunning = false;
            registered = false;
            mainService = null;
            firmwareChecker = null;
            checkResult = null;
        }

        if(nodeRegister != null) {
            nodeRegister.release();
            nodeRegister = null;
        }
        try {
            // quitSafely lets messages already due finish and drops later ones; callbacks arriving
            // afterwards find checkHandler null and only log.
            checkThread.quitSafely();
            checkThread = null;
            checkHandler = null;
        }
        catch(Exception e) { LogHelper.logException(e, LogHelper.newBuilder("dispose.Exception = "), "DfuCtrl.Check"); }
    }

    @Override
    public String toString() {
        String strInfo = String.format("(Run=%s, Reg=%s)", checkRunning, registered);
        strInfo = String.format("DfuChk%s, Ctrl(%s, %s, %s, %s)", strInfo, checkHandler, mainService, nodeRegister, firmwareChecker);
        return strInfo;
    }

    /**
     * The registered flag picks the path for the next run: true registers the nodes before
     * checking, false checks straight away.
     */
    public void launchRefreshCheck(boolean bRegistered, boolean bDelay) {
        boolean bDeferred = false;
        String.format("launchRefreshCheck(Reg=%s, Delay=%s)", bRegistered, bDelay);
        synchronized(lock) {
            registered = bRegistered;
            checkResult = null;
        }
        // Removing the queued run first keeps a single pending check, so repeated launches do not
        // stack up.
        stopCoreRunnable();
        if(bDelay != false) {
            bDeferred = true;
        }

        // With bDelay the run starts after 5000 ms, otherwise after 1000 ms.
        startCoreRunnable((bDeferred != false) ? 5000L : 1000L);
    }

    /**
     * Runs on the check thread. When registered is set, it needs a service, a register helper,
     * network and a valid login, then hands over to NodeRegisterHelper, whose callback continues
     * the check. Missing network or login retries after 86,400,000 ms (24 h), while a missing
     * service or helper only logs and schedules nothing.
     */
    public Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            boolean bAbort = false;

            synchronized(lock) {
                checkRunning = true;
            }
            if(registered != false) {
                bAbort = !((mainService == null) || (nodeRegister == null));
                if(bAbort != false) {
                    if(ActivityUtils.isNetworkAvailable(mainService.getApplicationContext()) != false) {
                        bAbort = refreshLoginInfo();
                        if(bAbort != false) {
                            // The values 60000 and 3 are passed to startup unchanged; the outcome
                            // arrives in nodeRegisterListener.
                            nodeRegister.startup(mainService, mainService.getApplicationContext(), nodeRegisterListener, 60000, 3);
                        }
                        else {
                            startCoreRunnable(24 * 60 * 60 * 1000);
                        }
                    }
                    else {
                        startCoreRunnable(24 * 60 * 60 * 1000);
                    }
                }
                else {
                    Log.e("DfuCtrl.Check", "refreshNodeRegister.(mMainService.null || mNodeRegister.null)");
                }
            }
            else {
                // When checkFirmwareUpdate's preconditions pass, the signed request is sent at
                // once and its reply comes back through checkCompleteListener.
                bAbort = !checkFirmwareUpdate(DfuCheckController.this);
            }

            String.format("mCoreRunnable@%s", DfuCheckController.this.toString());
        }
    };

    /**
     * Receives the registration outcome and reposts the handling onto the check thread, so it runs
     * in turn with the other steps.
     */
    public NodeRegisterHelper.RegisterCallback nodeRegisterListener = new NodeRegisterHelper.RegisterCallback() {
        @Override
        public void onResult(final boolean success, RegNode gymConfig, RegNode distctrlConfig) {
            boolean bCondition = (checkHandler != null);
            if(bCondition == false) {
                Log.e("DfuCtrl.Check", "mNodeRegisterListener.onResult.mHandler.null");
            }
            else {
                checkHandler.post(() -> {
                    if(success != false) {
                        boolean bFail = (mainService == null);
                        if(bFail != false) {
                            Log.e("DfuCtrl.Check", "mNodeRegisterListener.onResult.mMainService.null");
                        }
                        else {
                            // Each returned node's ref is saved separately; a null node leaves its
                            // stored reference as it was.
                            if (gymConfig != null) {
                                mainService.dataStorage.setPhoneNodeReference(gymConfig.ref);
                            }
                            if (distctrlConfig != null) {
                                mainService.dataStorage.setSmartWatchNodeReference(distctrlConfig.ref);
                            }
                            // The check runs only after the returned node references have been
                            // saved. One that cannot be sent is tried again a day later.
                            if (!checkFirmwareUpdate(DfuCheckController.this)) {
                                startCoreRunnable(24 * 60 * 60 * 1000);
                            }
                        }
                    }
                    else {
                        Log.e("DfuCtrl.Check", LogHelper.newBuilder("mNodeRegisterListener.onResult").append(String.format("(%s)", success)).toString());
                        // A failed registration is retried a day later through the same runnable.
                        startCoreRunnable(24 * 60 * 60 * 1000);
                    }
                });
            }
        }
    };

    /**
     * Receives the raw reply of the signed firmware request; errorResult is only formatted, not
     * acted on.
     */
    public NodeRegisterListener checkCompleteListener = new NodeRegisterListener() {
        @Override
        public void onComplete(final String result, final ErrorResult errorResult) {
            String.format("(%s, %s)", result, errorResult);
            boolean bCondition = (checkHandler != null);
            if(bCondition == false) {
                Log.e("DfuCtrl.Check", "mCheckCompleteListener.onComplete.mHandler.null");
            }
            else {
                // Parsing is posted to the check thread, and the next check is booked a day out
                // whether or not the reply parses.
                checkHandler.post(() -> onUpdateCheckComplete(result));
                // Removing first leaves this daily run as the only queued check.
                stopCoreRunnable();
                startCoreRunnable(24 * 60 * 60 * 1000);
            }
        }
    };

    /**
     * Removes only queued executions of checkRunnable, not one already running, and clears
     * checkRunning; without a handler it only logs.
     */
    public final void stopCoreRunnable() {
        boolean bCondition = (checkHandler != null);
        if(bCondition == false) {
            Log.e("DfuCtrl.Check", "stopCoreRunnable.mHandler.null");
        }
        else {
            synchronized(lock) {
                checkRunning = false;
            }
            checkHandler.removeCallbacks(checkRunnable);
        }
    }

    /**
     * Posts checkRunnable after lDelay ms. A caller that must replace an earlier post calls
     * stopCoreRunnable first, because the handler would otherwise keep both.
     */
    public final void startCoreRunnable(long lDelay) {
        boolean bCondition = (checkHandler != null);
        if(bCondition == false) {
            Log.e("DfuCtrl.Check", "startCoreRunnable.mHandler.null");
        }
        else {
            checkRunning = true;
            checkHandler.postDelayed(checkRunnable, lDelay);
        }
    }

    /**
     * Rebuilds the login from the service's current access token, a node id made from the app
     * context and WatchConfig, and the stored smart-watch node reference. Returns false when the
     * service or token is missing or when setLoginInfo finds a required field empty. A missing
     * preferences helper or SharedPreferences throws the exception built by LogHelper instead of
     * returning.
     */
    public final boolean refreshLoginInfo() {
        boolean bResult = true;
        boolean bCondition = (mainService == null);
        if(bCondition != false) {
            Log.e("DfuCtrl.Check", "refreshLoginInfo.mMainService.null");
            bResult = false;
        }
        else {
            AccessToken objToken = mainService.getAccessToken();
            bCondition = (objToken == null);
            if(bCondition != false) {
                Log.e("DfuCtrl.Check", "refreshLoginInfo.mMainService.getAccessToken.null");
                bResult = false;
            }
            else {
                String strId;
                String strAccessToken = objToken.getAccessToken();
                String strSecret = objToken.getSecret();
                strId = NodeIds.makeNodeId(mainService.getApplicationContext(), WatchConfig.INSTANCE);
                SharedPreferencesHelper objHelper = mainService.dataStorage.storage.sharedPreferencesHelper;
                if(objHelper == null) {
                    throw LogHelper.logAndCreateException("DataService", "getNodeReference() mSharedPreferencesHelper is null",
                            "DataService getNodeReference() mSharedPreferencesHelper is null");
                }
                SharedPreferences objPreferences = objHelper.preferences;
                if(objPreferences == null) {
                    throw LogHelper.logAndCreateException("SharedPreferencesHelper", "getSmartWatchNodeReference() mSharedPreferences is null",
                            "SharedPreferencesHelper getSmartWatchNodeReference() mSharedPreferences is null");
                }
                // A reference that was never stored reads as null, which still passes because
                // setLoginInfo does not require it.
                String strReference = objPreferences.getString("SmartWatchNodeReference", null);
                bResult = setLoginInfo(strAccessToken, strSecret, strId, strReference);
            }
        }
        return bResult;
    }

    /**
     * Replaces all four fields together under lock and reports whether token, secret and node id
     * are all non-empty; the node reference is not checked. The empty strings passed by initialize
     * and dispose therefore give false.
     */
    public final boolean setLoginInfo(String aAccessToken, String aSecret, String aNodeId, String aNodeReference) {
        synchronized(lock) {
            accessToken = aAccessToken;
            secret = aSecret;
            deviceId = aNodeId;
            nodeReference = aNodeReference;
        }

        boolean bResult = (DfuCheckController.isNonEmpty(accessToken) && DfuCheckController.isNonEmpty(secret) && DfuCheckController.isNonEmpty(deviceId));
        return bResult;
    }

    /**
     * Null and "" both count as empty; a blank string such as " " counts as non-empty.
     */
    public static boolean isNonEmpty(String str) {
        boolean bReturn = !((str == null) || (str.isEmpty() != false));
        return bReturn;
    }

    /**
     * Sends one signed firmware-check request and returns true once it is issued; the reply is
     * handled later by checkCompleteListener. Returns false without sending when the decommission
     * controller is not in normal mode, the parser or service is null, there is no network, the
     * login cannot be refreshed, or the legal documents are not accepted.
     */
    public static boolean checkFirmwareUpdate(DfuCheckController aController) {
        boolean bResult = false;
        String strSku;
        String strRev;
        boolean bDfuMode;
        boolean bIsLive = DecommissionController.getInstance().isNormalMode();
        bResult = bIsLive;
        if(bResult != false) {
            bResult = !((aController.firmwareChecker == null) || (aController.mainService == null));
            if(bResult != false) {
                // The conditions short-circuit, so the login is refreshed only when the network is
                // up, and a failed refresh stops before the legal-docs check.
                if(ActivityUtils.isNetworkAvailable(aController.mainService.getApplicationContext()) == false || !aController.refreshLoginInfo() || !aController.mainService.isLegalDocsAccepted()) {
                    bResult = false;
                } else {
                    // While the radio or MCU is in DFU mode, the sku and rev come from
                    // WatchConfig's vendor and title instead of the live MCU and BLE versions.
                    bDfuMode = (aController.mainService.isRadioDfuModeOn() || aController.mainService.isMcuDfuModeOn());
                    strSku = (bDfuMode != false) ? WatchConfig.INSTANCE.vendor : aController.mainService.getMcuVersion();
                    strRev = (bDfuMode != false) ? WatchConfig.INSTANCE.title : aController.mainService.getBleVersion();
                    String.format("firmwareCheck(%s, %s)", strSku, strRev);
                    // The request carries the login that refreshLoginInfo stored just above, so it
                    // matches the service's current access token.
                    BaseRequest objRequest = new SignedPostRequest(aController.accessToken, aController.deviceId, aController.nodeReference, aController.secret, aController.mainService.getPairedWatchModelId(), strSku, strRev);
                    objRequest.addListener(aController.checkCompleteListener);
                    objRequest.execute(WatchConfig.INSTANCE.cloudEnvironment);
                }
            } else {
                Log.e("DfuCtrl.Check", "checkFirmwareUpdate.(mUpdateService.null || mMainService.null)");
            }
        }

        return bResult;
    }

    /**
     * Parses the reply under lock, then sets the update-available flag through ActivityUtils to
     * true exactly when the parsed result has at least one update entry.
     */
    public final void onUpdateCheckComplete(String aJson) {
        boolean bCondition;
        try {
            synchronized(lock) {
                checkResult = firmwareChecker.parseFirmwareCheck(aJson);
            }

            bCondition = ((checkResult != null) && (checkResult.getUpdates() != null) && (checkResult.getUpdates().size() > 0));
            if(bCondition != false) {
                double dUpperFW = 0.0;
                double dUpperSFW = 0.0;
                boolean bDfuMode = (mainService.isRadioDfuModeOn() || mainService.isMcuDfuModeOn());
                String strSKU = (bDfuMode != false) ? WatchConfig.INSTANCE.vendor : mainService.getMcuVersion();
                String strRev = (bDfuMode != false) ? WatchConfig.INSTANCE.title : mainService.getBleVersion();
                // Keeps the highest revision in each of two groups: the "SFW_REVISION" scope in
                // one and every other scope in the other. Revisions compare as decimals, so "1.4"
                // followed by "1.7" leaves 1.7.
                Iterator<FirmwareCheckJSON.Update> iterator = checkResult.getUpdates().iterator();
                while(iterator.hasNext()) {
                    FirmwareCheckJSON.Update objNow = iterator.next();
                    // A non-numeric revision or a null scope throws; the catch below logs it and
                    // the flag is not set.
                    double dLatest = Double.parseDouble(objNow.getRevision());
                    if(objNow.getScope().equals("SFW_REVISION") != false) {
                        if(dLatest > dUpperSFW) {
                            dUpperSFW = dLatest;
                        }
                    }
                    else {
                        if(dLatest > dUpperFW) {
                            dUpperFW = dLatest;
                        }
                    }
                }
            }

            // A null reply or an empty update list sets the flag false.
            ActivityUtils.setFirmwareUpdateAvailable(mainService, bCondition);
        }
        catch(Exception e) {
            Log.e("DfuCtrl.Check", String.format("onUpdateCheckComplete.Exception = %s", e.getMessage()));
        }
    }
}
