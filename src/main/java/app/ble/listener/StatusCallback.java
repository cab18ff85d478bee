/*
 * Reports an integer progress value and then a final ResultCode.
 */
package app.ble.listener;

import app.ble.status.ResultCode;

public interface StatusCallback {
    void onProgress(int aProcess);

    void onResult(ResultCode aCode);
}
