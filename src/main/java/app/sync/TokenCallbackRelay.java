/*
 * Passes each token or node result to a delegate ResultListener and then releases the helper.
 * Release runs after the delegate returns, so the delegate still sees the helper's timer and
 * references.
 */
package app.sync;

import app.net.model.ValidationResult;
import app.node.callbacks.ResultListener;

import com.hp.models.cloudservicemodel.AccessToken;

public class TokenCallbackRelay implements ResultListener {
    public final NodeRegisterHelper helper;
    public final ResultListener delegate;

    public TokenCallbackRelay(NodeRegisterHelper helper, ResultListener delegate) {
        this.helper = helper;
        this.delegate = delegate;
    }

    @Override
    public void onToken(AccessToken accessToken) {
        delegate.onToken(accessToken);
        helper.release();
    }

    @Override
    public void onNode(ValidationResult result) {
        delegate.onNode(result);
        helper.release();
    }
}
