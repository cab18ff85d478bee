/*
 * Checks the stored token with a signed GET to the validation URL and reports a ValidationResult
 * to the listener. HTTP 200 reports Validated and, when the description is 209, also starts a
 * token refresh whose reply goes to the TokenTask. Bad-request, not-found and server errors report
 * ValidationFailed. A forbidden reply with code 210, or any unlisted status, calls validate again,
 * and both paths share one attempts counter. Without a network it reports NetworkFail at once.
 */
package app.cloud.auth.task;

import android.content.Context;

import app.cloud.auth.AuthResponseParser;
import app.net.model.ValidationResult;
import app.cloud.request.BaseRequest;
import app.cloud.request.RefreshTokenRequest;
import app.cloud.request.SignedGetRequest;
import app.node.callbacks.NodeRegisterListener;
import app.node.callbacks.ResultListener;
import app.settings.WatchConfig;

import app.util.ActivityUtils;

import com.hp.models.cloudservicemodel.AccessToken;

import javax.net.ssl.HttpsURLConnection;

public class ValidationTask extends TaskContext {
    private static final String VALIDATE_OK = "0";
    private static final String VALIDATE_OK_NODE_ADDED = "200";
    private static final String VALIDATE_OK_NODE_STATE_UPD = "201";
    private static final String VALIDATE_OK_NODE_CODE_UPD = "202";
    private static final String VALIDATE_OK_NODE_ADDED_AUTHED = "250";
    private static final String VALIDATE_FAILED_WRONG_ACCESS_TOKEN = "210";
    private static final String VALIDATE_FAILED_OLD_PROXY_VERSION = "209";
    private static final String VALIDATE_FAILED_NODE_ID_JACKED = "211";


    /**
     * Built with the same token, client id, context and listener, so refresh results reach the
     * same listener.
     */
    public TokenTask tokenTask;
    /**
     * Counts retries from both retry paths; nothing here resets it, so the limit covers every
     * validate call on one task.
     */
    public int attempts = 0;

    public ValidationTask(AccessToken token, String clientId, Context context, ResultListener callback) {
        this.token = token;
        this.clientId = clientId;
        this.context = context;
        this.callback = callback;
        this.parser = new AuthResponseParser();
        this.tokenTask = new TokenTask(token, clientId, context, callback);
    }

    // 0 means the forbidden response may be retried
    private static int getPingResult(String code) {
        // For example "210" gives 0 and "200" gives 1, while any unlisted text, including "0" and
        // "", gives -1.
        switch (code) {
            case VALIDATE_OK_NODE_ADDED:
                return 1;
            case VALIDATE_OK_NODE_STATE_UPD:
                return 2;
            case VALIDATE_OK_NODE_CODE_UPD:
                return 3;
            case VALIDATE_FAILED_WRONG_ACCESS_TOKEN:
                return 0;
            case VALIDATE_FAILED_NODE_ID_JACKED:
                return 4;
            case VALIDATE_OK_NODE_ADDED_AUTHED:
                return 5;
        }

        return -1;
    }

    public void validate() {
        if (ActivityUtils.isNetworkAvailable(this.context)) {
            NodeRegisterListener listener = (json, error) -> {
                // A null description becomes empty text, since switching on a null String throws.
                String description = error.description != null ? error.description : "";

                switch (error.code) {
                    case HttpsURLConnection.HTTP_OK:
                        // Validated is sent before the description is checked, so with 209 the
                        // listener can later also get ExtensionSucceed or ExtensionFail from the
                        // refresh.
                        callback.onNode(ValidationResult.Validated);

                        switch (description) {
                            case VALIDATE_OK:
                                break;
                            case VALIDATE_FAILED_OLD_PROXY_VERSION:
                                if (ActivityUtils.isNetworkAvailable(tokenTask.context)) {
                                    // The refresh reads the token's values at reply time, from the
                                    // token object both tasks share.
                                    final String access = tokenTask.token.getAccessToken();
                                    final String secret = tokenTask.token.getSecret();
                                    final String client = tokenTask.clientId;
                                    String refresh = tokenTask.token.getRefresh();
                                    NodeRegisterListener nodeRegisterListener = (j, e) -> tokenTask.onResponse(j, e);

                                    BaseRequest refreshTokenRequest = new RefreshTokenRequest(access, secret, client, refresh);
                                    refreshTokenRequest.addListener(nodeRegisterListener);
                                    refreshTokenRequest.execute(WatchConfig.INSTANCE.website);
                                }
                                break;
                        }
                        break;
                    case HttpsURLConnection.HTTP_BAD_REQUEST:
                    case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpsURLConnection.HTTP_NOT_FOUND:
                        callback.onNode(ValidationResult.ValidationFailed);
                        break;
                    case HttpsURLConnection.HTTP_FORBIDDEN:
                        // Only code 210 can retry; other codes fail through the short-circuit
                        // without touching attempts. From 0, counts 0 to 4 retry, and the sixth
                        // forbidden reply fails.
                        if (getPingResult(description) != 0 || this.attempts++ >= 5) {
                            callback.onNode(ValidationResult.ValidationFailed);
                        } else {
                            validate();
                        }
                        break;
                    case HttpsURLConnection.HTTP_CLIENT_TIMEOUT:
                    default:
                        // no answer after the retries: the service could not be reached
                        if (this.attempts++ < 5) {
                            validate();
                        } else {
                            callback.onNode(ValidationResult.NetworkFail);
                        }
                        break;
                }

            };
            // The request carries the access token, client id and secret this task was built with.
            BaseRequest validationRequest = new SignedGetRequest(token.getAccessToken(), clientId, token.getSecret());
            validationRequest.addListener(listener);
            validationRequest.execute(WatchConfig.INSTANCE.validationUrl);
        } else
            callback.onNode(ValidationResult.NetworkFail);
    }
}
