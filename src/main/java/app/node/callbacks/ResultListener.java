/*
 * Callback with two entry points: one takes an AccessToken, the other a ValidationResult.
 */
package app.node.callbacks;

import app.net.model.ValidationResult;

import com.hp.models.cloudservicemodel.AccessToken;

/**
 * 检查节点是否合规回调
 */
public interface ResultListener {
    public void onToken(AccessToken aToken);
    public void onNode(ValidationResult aResult);
}
