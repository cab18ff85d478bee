/*
 * Callback that receives a raw byte array through onData.
 */
package app.ble.listener;

public interface ByteArrayListener {
    void onData(byte[] aData);
}
