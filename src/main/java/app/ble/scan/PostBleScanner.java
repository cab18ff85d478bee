/*
 * Drives scanning through Android's BluetoothLeScanner and feeds each result's raw advertisement
 * bytes into the base-class parser. prepareAdapter both readies the scanner and starts or stops
 * it, optionally arming a 20-second stop that reports the scan as finished to listeners; the
 * scanning flag follows these transitions.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

public class PostBleScanner extends BaseBleScanner {

    public BluetoothLeScanner scanner;

    public ScanSettings scanSettings;

    public PostBleScanner(final Context aContext) {
        super(aContext);
    }

    /**
     * Created with the object and reused for start and stop, because stopScan must receive the
     * same callback instance that was given to startScan.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int aCallbackType, ScanResult aResult) {
            super.onScanResult(aCallbackType, aResult);
            BluetoothDevice device = aResult.getDevice();
            ScanRecord	record	= aResult.getScanRecord();
            int 	rssi 	= aResult.getRssi();
            if(record == null){
                Log.e("PostBleScanner", "mScanCallback.onScanResult.aScanRecord.Null");
            } else {
                // Results without a scan record are dropped; all filtering happens in
                // processScanResult.
                PostBleScanner.super.processScanResult(device, rssi, record.getBytes());
            }
        }


        @Override
        public void onScanFailed(int aErrorCode) {
            Log.e("PostBleScanner", "mScanCallback.onScanFailed.ErrorCode = " + aErrorCode);
        }
    };

    @Override
    public boolean prepareAdapter(boolean aStart, boolean aTimeout) {
        boolean isbtReady = false;
        try {
            if(super.prepareAdapter(aStart, aTimeout) == false) {
                isbtReady = false;
            } else {
                this.scanner = this.adapter.getBluetoothLeScanner();
                // Settings are rebuilt on each call that finds an enabled adapter, and the result
                // is ready only when both the scanner and the settings exist.
                this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                isbtReady = (this.scanner != null) && (this.scanSettings != null);
                if (isbtReady == false) {
                } else if (aStart) {
                    if (aTimeout) {
                        // Each timed start posts its own stop on the handler's thread 20000 ms
                        // later, which clears scanning, stops the scan and calls
                        // notifyScanFinished.
                        this.handler.postDelayed(() -> {
                            PostBleScanner.this.scanning = false;
                            try {
                                PostBleScanner.this.scanner.stopScan(PostBleScanner.this.scanCallback);
                            } catch (Exception exception) {
                                Log.e("PostBleScanner", "runScannerCore.stopScan.Exception = " + exception.getMessage());
                            }
                            PostBleScanner.this.notifyScanFinished();
                        }, 20000);
                    }
                    this.scanning = true;
                    // Null filters make the platform report every advertisement, leaving matching
                    // to processScanResult.
                    this.scanner.startScan(null, this.scanSettings, this.scanCallback);
                } else {
                    // Stopping here does not call notifyScanFinished; only the timeout path does.
                    this.scanning = false;
                    this.scanner.stopScan(this.scanCallback);
                }
            }
        } catch (Exception exception) {
            Log.e("PostBleScanner", "runScannerCore.Exception = " + exception.getMessage());
        }
        Object[] objArrays = new Object[]{aStart, aTimeout, this.uuid, this.vendorId, isbtReady};
        // The formatted summary is built but not logged
        String.format("runScannerCore(%s, %s)@(%s, %s) = %s", objArrays);
        return isbtReady;
    }
}
