/*
 * Turns the reply to a token refresh into listener calls: a readable token yields onToken plus
 * ExtensionSucceed, and anything else yields ExtensionFail.
 */
package app.cloud.auth.task;

import android.content.Context;

import app.cloud.auth.AuthResponseParser;
import app.net.model.ErrorResult;
import app.net.model.ValidationResult;
import app.node.callbacks.ResultListener;

import com.hp.models.cloudservicemodel.AccessToken;

import javax.net.ssl.HttpsURLConnection;

public class TokenTask extends TaskContext {
    public TokenTask(AccessToken token, String clientId, Context context, ResultListener callback) {
        this.token = token;
        this.clientId = clientId;
        this.context = context;
        this.parser = new AuthResponseParser();
        this.callback = callback;
    }

    public void onResponse(String json, ErrorResult error) {
        // Only an HTTP 200 reply is parsed for a token.
        if (error.code == HttpsURLConnection.HTTP_OK) {
            AuthResponseParser parser = this.parser;
            // The account id is read from the old token before parsing and then overwrites
            // whatever the reply held, so the account stays the same across a refresh.
            final String aId = token.getAccountId();
            AccessToken oAuth = parser.parseToken(json, token.getIsAnon());
            if (oAuth != null) {
                oAuth.setAccountId(aId);
                // onToken comes before onNode, so the listener already holds the new token when it
                // learns the extension succeeded.
                callback.onToken(oAuth);
                callback.onNode(ValidationResult.ExtensionSucceed);
            } else {
                // a reply without a readable token extends nothing
                callback.onNode(ValidationResult.ExtensionFail);
            }
        } else {
            callback.onNode(ValidationResult.ExtensionFail);
        }
    }
}
