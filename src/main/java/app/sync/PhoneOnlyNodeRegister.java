/*
 * Sends a registration request for this device as a single node through nodeParser, reports the
 * outcome to the callback and then calls release. registerNode sends the request and arms a
 * one-shot retry timer. handleRegisterResponse cancels that timer and then either finishes or
 * calls retryRegister. retryRegister counts attempts and either calls registerNode again or gives
 * up with Rejected statuses. The three methods synchronize on the instance and the timer task
 * takes the same lock, so a response and a firing timer never run at the same time. Outside normal
 * decommission mode no request is made and acceptance is reported at once.
 */
package app.sync;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.settings.WatchConfig;
import app.cloud.auth.AuthResponseParser;
import app.net.model.ErrorResult;
import app.net.model.NodeIds;
import app.net.model.RegNode;
import app.net.model.RegistrationStatus;
import app.decommission.DecommissionController;

import app.util.ActivityUtils;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.cloudservicemodel.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers one DeviceInfo built from this device. Each attempt arms a timer that
 * retries until a response arrives or maxAttempts is exceeded. The watch node is always reported
 * with a status but is never filled from the response.
 */
public class PhoneOnlyNodeRegister extends NodeRegisterHelper {
    /**
     * Forwards the outcome unchanged. When no callback is set, the result is only logged and no
     * one is told.
     */
    @Override
    public void notifyCallback(boolean isSuccess, RegNode phoneRegNode, RegNode watchRegNode) {
        RegisterCallback registerCallback = this.callback;
        if (registerCallback != null) {
            registerCallback.onResult(isSuccess, phoneRegNode, watchRegNode);
        } else {
            Log.e("PhoneOnlyNodeRegister", "mCallBack.null");
        }
    }

    /**
     * Cancels the pending timer first, so a response is never followed by a second attempt from
     * that timer. aErrorResult must be non-null because its code is read unconditionally. Example:
     * code 500 leaves needRetry true and retries, while code 403 reports failure with both
     * statuses None.
     */
    @Override
    public synchronized void handleRegisterResponse(String result, ErrorResult aErrorResult) {
        boolean registered = false;
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
        // Both nodes start as None, so a 403, or a response with no phone entry that later gives
        // up, reports None statuses.
        RegNode phoneRegNode = new RegNode();
        RegNode watchRegNode = new RegNode();
        phoneRegNode.status = RegistrationStatus.None;
        watchRegNode.status = RegistrationStatus.None;
        boolean needRetry = true;
        String msg = "onRegisterListener.onComplete.aErrorResult = " + aErrorResult;
        int code = aErrorResult.code;
        if (code != 200 && code != 201) {
            // 403 stops retrying without a successful registration
            if (code == 403) {
                needRetry = false;
            }
        } else {
            AuthResponseParser authResponseParser = this.nodeParser;
            List<RegNode> regNodes = authResponseParser.parseNodes(result);
            // If the response holds several phone entries, the last one overwrites the earlier
            // ones. Entries of any other type are only logged.
            for (int i = 0; i < regNodes.size(); i++) {
                RegNode regNode = regNodes.get(i);
                RegNode.DeviceType deviceType = regNode.type;
                if (deviceType == RegNode.DeviceType.phone) {
                    phoneRegNode = regNode.copy();
                    RegistrationStatus regStatus = regNode.status;
                    if (regStatus == RegistrationStatus.Accepted || regStatus == RegistrationStatus.AcceptedUpd) {
                        String msg2 = "onRegisterListener.onComplete.regNode = " + regNode;
                    } else {
                        Log.e("PhoneOnlyNodeRegister", "onRegisterListener.onComplete.regNode = " + regNode);
                    }
                } else {
                    Log.e("PhoneOnlyNodeRegister", "onRegisterListener.onComplete.regNode = " + regNode);
                }
            }
            // Success depends on a non-empty ref, not on the node status. A missing or empty ref
            // on a 200/201 response is retried like an error.
            if (phoneRegNode.ref != null && !phoneRegNode.ref.isEmpty()) {
                needRetry = false;
                registered = true;
            } else {
                Log.e("PhoneOnlyNodeRegister", "onRegisterListener.onComplete.(watchRef && phoneRef).isEmpty");
            }
        }
        // Finishing always notifies before release. Retrying leaves the instance alive for the
        // next attempt.
        if (needRetry) {
            retryRegister();
        } else {
            notifyCallback(registered, phoneRegNode, watchRegNode);
            release();
        }
    }

    /**
     * Returns true when the request was handed to nodeParser, not when registration succeeded. The
     * decommission shortcut returns true without arming a timer.
     */
    @Override
    public synchronized boolean registerNode() {
        if (!DecommissionController.getInstance().isNormalMode()) {
            RegNode phoneRegNode = new RegNode();
            RegNode watchRegNode = new RegNode();
            phoneRegNode.status = RegistrationStatus.Accepted;
            watchRegNode.status = RegistrationStatus.Accepted;
            notifyCallback(true, phoneRegNode, watchRegNode);
            release();
            return true;
        }

        boolean result = false;
        if (ActivityUtils.isNetworkAvailable(this.context)) {
            AccessToken aAccessToken = this.mainService.getAccessToken();
            WatchConfig watchConfig = WatchConfig.INSTANCE;
            ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
            // The request goes out only when the token string is present and non-empty. Otherwise
            // only the timer below will trigger another try.
            if (aAccessToken != null && aAccessToken.getAccessToken() != null && !aAccessToken.getAccessToken().isEmpty()) {
                try {
                    DeviceInfo watchInfo = new DeviceInfo();
                    watchInfo.mDeviceType = watchConfig.entryPoint;
                    watchInfo.mHwPlatform = Build.MANUFACTURER + " " + Build.MODEL;
                    watchInfo.mHwRevision = Build.MODEL;
                    // The Android ANDROID_ID setting is sent as the serial.
                    watchInfo.mSerial = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                    watchInfo.mSfwPlatform = watchConfig.platformName;
                    watchInfo.mSfwRevision = Build.VERSION.RELEASE;
                    watchInfo.mNodeId = NodeIds.makeNodeId(this.mainService.getApplicationContext(), WatchConfig.INSTANCE);
                    deviceInfoList.add(watchInfo);

                    this.nodeParser.registerNodes(aAccessToken, deviceInfoList, this.onRegisterListener);
                    // Set only when building the DeviceInfo and calling registerNodes threw
                    // nothing.
                    result = true;
                } catch (Exception e) {
                    Log.e("PhoneOnlyNodeRegister", "registerNode.Exception = " + e);
                }
            } else {
                Log.e("PhoneOnlyNodeRegister", "registerNode.AccessTokenInvalid");
            }
        } else {
            Log.e("PhoneOnlyNodeRegister", "registerNode.NetworkInvalid");
        }

        // The timer is armed whether or not the request went out. It fires once after intervalMs
        // unless cancelled, so network, token and exception failures are retried too.
        Timer timer = this.timer;
        // Cancels any earlier timer so that at most one retry timer is pending per instance.
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }

        final Timer retryTimer = new Timer();
        this.timer = retryTimer;
        this.timer.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                // The identity check makes a task whose timer was cancelled or replaced after it
                // started do nothing.
                synchronized (PhoneOnlyNodeRegister.this) {
                    if (PhoneOnlyNodeRegister.this.timer == retryTimer) {
                        PhoneOnlyNodeRegister.this.retryRegister();
                    }
                }
            }
        }, this.intervalMs);

        return result;
    }

    /**
     * Increments before comparing. Example: if attemptCount starts at 0 and maxAttempts is 3, the
     * first three retries call registerNode and the fourth reports Rejected.
     */
    @Override
    public synchronized void retryRegister() {
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
        this.attemptCount++;
        if (this.attemptCount <= this.maxAttempts) {
            // registerNode arms a fresh timer, which keeps the retry chain going until a response
            // or the limit.
            registerNode();
            return;
        }
        RegNode phoneRegNode = new RegNode();
        RegNode watchRegNode = new RegNode();
        phoneRegNode.status = RegistrationStatus.Rejected;
        watchRegNode.status = RegistrationStatus.Rejected;
        notifyCallback(false, phoneRegNode, watchRegNode);
        release();
    }
}
