/*
 * Callback that receives a string payload together with its ErrorResult.
 */
package app.node.callbacks;

import app.net.model.ErrorResult;

/**
 * 节点注册结果返回
 */
public interface NodeRegisterListener {
    public void onComplete(String aData, ErrorResult aErrorResult);
}
