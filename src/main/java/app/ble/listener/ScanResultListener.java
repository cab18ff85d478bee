/*
 * Receives each matching scan result from BaseBleScanner, and a notice when a timed scan ends.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.UUID;

public interface ScanResultListener {
    void onScanResult(BluetoothDevice aDevice, byte[] aRecord, int aRssi, Map<UUID, byte[]> aServiceData);

    void onScanFinished();
}
