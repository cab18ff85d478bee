/*
 * Registers the paired watch and this phone as server nodes and reports the outcome through
 * RegisterCallback. startup stores its arguments and calls registerNode. registerNode builds two
 * DeviceInfo records, sends them through AuthResponseParser with onRegisterListener, and arms a
 * one-shot Timer. The server reply reaches handleRegisterResponse, which cancels that timer and
 * either reports a result or calls retryRegister; the timer firing first also calls retryRegister.
 * retryRegister counts attempts and re-enters registerNode until the limit is passed. Timer,
 * attemptCount and callback are shared under the object's monitor, and release clears them so
 * later results are only logged.
 */
package app.sync;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.cloud.auth.AuthResponseParser;
import app.decommission.DecommissionController;
import app.device.cmd.CityZone;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.net.model.RegNode;
import app.net.model.RegistrationStatus;
import app.node.callbacks.NodeRegisterListener;
import app.settings.WatchConfig;

import app.util.ActivityUtils;

import com.hp.controller.MainService;
import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers the paired watch and this phone as nodes. A timer armed for each attempt resends the request until
 * a usable response arrives or attempts exceed maxAttempts. Each outcome is reported through
 * callback.
 */
public class NodeRegisterHelper {

    /**
     * Receives the unregister outcome delivered by unregisterListener through the listener field.
     */
    public interface CompletionListener {
        void onComplete(boolean success, NodeRegisterHelper helper);
    }

    /**
     * On failure paths phone and watch are fresh RegNodes whose only set field is status.
     */
    public interface RegisterCallback {
        void onResult(boolean success, RegNode phone, RegNode watch);
    }

    public MainService mainService;
    public Context context;
    public RegisterCallback callback;
    public CompletionListener listener;
    /**
     * Counts retries after the first request: with maxAttempts 2 the initial request plus two
     * retries are sent, and the third retryRegister call reports failure.
     */
    public int maxAttempts;
    public int intervalMs;
    public int attemptCount;
    public AuthResponseParser nodeParser;
    /**
     * Pending retry timer; it is replaced or cleared under the monitor so a queued task can tell
     * it is stale.
     */
    public Timer timer;

    public boolean startup(MainService mainService, Context context,
                           RegisterCallback callback, int delayMs, int maxRetries) {
        // Zero delay and zero retries are accepted; zero retries allows just the initial request.
        if (mainService == null || context == null || callback == null || delayMs < 0 || maxRetries < 0) {
            Log.e("NodeRegisterHelper", "startup.InvalidArgument");
            return false;
        }

        this.mainService = mainService;
        this.context = context;
        this.callback = callback;
        this.intervalMs = delayMs;
        this.maxAttempts = maxRetries;

        nodeParser = new AuthResponseParser();
        attemptCount = 0;

        // The return value covers only the synchronous part of the first attempt; later outcomes
        // arrive through callback.
        return registerNode();
    }

    public synchronized void handleRegisterResponse(final String serverResponse, final ErrorResult aErrorResult) {
        boolean needRetry = false;

        // A reply has arrived, so the pending retry must not also fire and send a duplicate
        // request.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        boolean resultOK = false;
        RegNode phone = new RegNode();
        RegNode watch = new RegNode();

        // If the reply lacks a phone or watch entry, that side is reported with status None.
        phone.status = RegistrationStatus.None;
        watch.status = RegistrationStatus.None;

        // 200 and 201 are parsed, 403 reports failure without retrying, and any other code
        // retries.
        switch (aErrorResult.code) {
            case 200:
            case 201:
                Collection<RegNode> array = nodeParser.parseNodes(serverResponse);
                for (RegNode regNode : array) {
                    if (regNode.type == RegNode.DeviceType.phone) {
                        // A later entry of the same type overwrites an earlier one.
                        phone = regNode.copy();
                    } else if (regNode.type == RegNode.DeviceType.smartWatch) {
                        watch = regNode.copy();
                    }

                    // A status other than Accepted or AcceptedUpd is only logged; success depends
                    // on the refs below.
                    if (regNode.status != RegistrationStatus.Accepted &&
                        regNode.status != RegistrationStatus.AcceptedUpd) {
                        Log.e("NodeRegisterHelper", String.format("onRegisterListener.onComplete.regNode " +
                                "= %s", regNode));
                    }
                }

                // Success needs a watch ref, or a phone ref when the watch has none; e.g. watch
                // ref "" with phone ref "p1" succeeds, while both empty retries.
                if ((watch.ref == null || watch.ref.isEmpty()) && (phone.ref != null) && (!phone.ref.isEmpty())) {
                    resultOK = true;
                } else if (watch.ref != null && !watch.ref.isEmpty()) {
                    resultOK = true;
                } else {
                    // neither node got a reference: try again
                    resultOK = false;
                    needRetry = true;
                    Log.e("NodeRegisterHelper", "onRegisterListener.onComplete.(watchRef && phoneRef).isEmpty");
                }
                break;
            case 403:
                phone.status = RegistrationStatus.None;
                watch.status = RegistrationStatus.None;
                resultOK = false;

                break;

            // These Rejected statuses are discarded, because needRetry sends control to
            // retryRegister, which builds its own result if attempts run out.
            default:
                phone.status = RegistrationStatus.Rejected;
                watch.status = RegistrationStatus.Rejected;
                resultOK = false;
                needRetry = true;
                break;
        }

        if (needRetry) {
            retryRegister();
        } else {
            notifyCallback(resultOK, phone, watch);
        }
    }

    public synchronized boolean registerNode() {
        boolean result = true;

        // Outside normal mode no request is sent; success is reported with Accepted placeholders
        // and the helper is released.
        if (!DecommissionController.getInstance().isNormalMode()) {
            RegNode phone = new RegNode();
            RegNode watch = new RegNode();

            phone.status = RegistrationStatus.Accepted;
            watch.status = RegistrationStatus.Accepted;

            notifyCallback(true, phone, watch);
            release();
        } else {
            if (ActivityUtils.isNetworkAvailable(context)) {
                // mainService is null after release; failure is reported, yet the timer below is
                // still armed.
                if (mainService == null) {
                    Log.e("NodeRegisterHelper", "registerNode.mMainService.null");

                    RegNode phone = new RegNode();
                    RegNode watch = new RegNode();

                    phone.status = RegistrationStatus.Rejected;
                    watch.status = RegistrationStatus.Rejected;

                    notifyCallback(false, phone, watch);
                    result = false;
                } else {
                    AccessToken mAccessToken = mainService.getAccessToken();

                    WatchConfig config = WatchConfig.INSTANCE;

                    List<DeviceInfo> devices = new ArrayList<>();

                    // Without a usable token nothing is sent, but the timer below still arms, so
                    // another attempt follows after intervalMs.
                    if ((mAccessToken == null) || (mAccessToken.getAccessToken() == null) || (mAccessToken.getAccessToken().isEmpty())) {
                        Log.e("NodeRegisterHelper", "registerNode.AccessTokenInvalid");
                        result = false;
                    } else {
                        try {
                            DeviceInfo watch = new DeviceInfo();
                            watch.mDeviceType = config.fileName;

                            // The model id sets the platform name and decides whether mSfwRevision
                            // is filled. If ActivityUtils.hasSoftwareRevision returns false, that field stays unset.
                            short modelId = mainService.getPairedWatchModelId();
                            // The paired watch's model id selects the CityZone whose name becomes
                            // the hardware platform.
                            watch.mHwPlatform = CityZone.fromCode(modelId).toString();
                            watch.mHwRevision = mainService.getSystemAttribute(7);
                            watch.mSerial = mainService.getSerialNumber();
                            watch.mSfwPlatform = config.jsonText;

                            if (ActivityUtils.hasSoftwareRevision(modelId)) {
                                watch.mSfwRevision = mainService.getMcuVersion();
                            }

                            watch.mCommRevision = mainService.getBleVersion();
                            watch.mNodeId = NodeIds.makeWatchNodeId(mainService.getDeviceIdentifier(),
                                    mainService.getServiceData(), WatchConfig.INSTANCE);

                            devices.add(watch);

                            DeviceInfo phone = new DeviceInfo();
                            phone.mDeviceType = config.entryPoint;
                            phone.mHwPlatform = Build.MANUFACTURER + " " + Build.MODEL;
                            phone.mHwRevision = Build.MODEL;
                            // The phone is identified by its ANDROID_ID.
                            phone.mSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            phone.mSfwPlatform = config.platformName;
                            phone.mSfwRevision = Build.VERSION.RELEASE;
                            phone.mNodeId = NodeIds.makeNodeId(mainService.getApplicationContext(), WatchConfig.INSTANCE);

                            devices.add(phone);

                            // The request is asynchronous; its reply comes back through
                            // onRegisterListener into handleRegisterResponse.
                            nodeParser.registerNodes(mAccessToken, devices, onRegisterListener);
                        } catch (Exception e) {
                            // A failure while building or sending is only logged here; the timer
                            // below still schedules a retry.
                            Log.e("NodeRegisterHelper", String.format("registerNode.Exception = %s", e.getMessage()));
                            result = false;
                        }
                    }
                }

                // Only one retry timer may be pending, so any earlier one is cancelled before a
                // new one is armed.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // retries the registration if no response arrives within the interval
                final Timer retryTimer = new Timer();
                // The local reference lets the task compare itself with the current field.
                timer = retryTimer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Holding the helper's monitor serializes the task with
                        // handleRegisterResponse and retryRegister.
                        synchronized (NodeRegisterHelper.this) {
                            // If the timer was cancelled or replaced after this task began, the
                            // identity check makes it do nothing.
                            if (timer == retryTimer) {
                                retryRegister();
                            }
                        }
                    }
                }, intervalMs);
            } else {
                // Without a network no retry is scheduled; UnsuccessfulInternet is reported and
                // the helper released.
                Log.e("NodeRegisterHelper", "registerNode.NetworkInvalid");

                RegNode phone = new RegNode();
                RegNode watch = new RegNode();

                phone.status = RegistrationStatus.UnsuccessfulInternet;
                watch.status = RegistrationStatus.UnsuccessfulInternet;

                notifyCallback(false, phone, watch);
                release();
            }
        }

        return result;
    }

    /**
     * Not synchronized itself, but when called from the synchronized methods the callback runs
     * while this helper's monitor is held.
     */
    public void notifyCallback(final boolean success, final RegNode phone, final RegNode watch) {
        if (callback != null) {
            callback.onResult(success, phone, watch);
        } else {
            Log.e("NodeRegisterHelper", "mCallBack.null");
        }
    }

    /**
     * Reached from the timer task and from handleRegisterResponse; cancelling first stops an older
     * timer from adding another attempt.
     */
    public synchronized void retryRegister() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Incremented before the check, so attemptCount equal to maxAttempts still retries.
        attemptCount += 1;
        if (attemptCount > maxAttempts) {
            RegNode phone = new RegNode();
            RegNode watch = new RegNode();

            phone.status = RegistrationStatus.Rejected;
            watch.status = RegistrationStatus.Rejected;

            notifyCallback(false, phone, watch);
            release();
        } else {
            registerNode();
        }
    }

    /**
     * Drops the service, timer and listeners; later results through notifyCallback are only
     * logged, and a later registerNode reports failure.
     */
    public synchronized void release() {
        if (mainService != null) {
            mainService = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        callback = null;
        listener = null;
    }

    /**
     * Created with the instance, so it exists before startup passes it to registerNodes.
     */
    public NodeRegisterListener onRegisterListener = (serverResponse, aErrorResult) -> NodeRegisterHelper.this.handleRegisterResponse(serverResponse, aErrorResult);

    /**
     * Handles an unregister reply; listener must be set and the helper not yet released when it
     * fires, since it is called without a null check.
     */
    public NodeRegisterListener unregisterListener = new NodeRegisterListener() {
        @Override
        public void onComplete(String serverResponse, ErrorResult aErrorResult) {
            String.format("(%s, %s)", serverResponse, aErrorResult);
            switch (aErrorResult.code) {
                case 200:
                case 201:
                    // Unregister replies carry one node, parsed with parseNode rather than
                    // parseNodes.
                    RegNode result = nodeParser.parseNode(serverResponse);
                    String.format(".Result=(%s, %s)", result.status, result.ref);
                    // Only status OK counts as success here, not the Accepted values used in
                    // registration.
                    if (result.status == RegistrationStatus.OK) {
                        listener.onComplete(true, NodeRegisterHelper.this);
                    } else {
                        Log.e("NodeRegisterHelper", "mUnregisterCompleteListener.onComplete.Reject = " + result.status);
                        listener.onComplete(false, NodeRegisterHelper.this);
                    }
                    break;

                default:
                    Log.e("NodeRegisterHelper", "mUnregisterCompleteListener.onComplete.Error = " + aErrorResult.code);
                    listener.onComplete(false, NodeRegisterHelper.this);
                    break;
            }
        }
    };
}
