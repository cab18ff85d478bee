/*
 * Holds one scanned device with its recent signal readings, scan record and last-seen time.
 * BeaconScanner matches samples by address, averages their readings and sorts them strongest
 * first.
 */
package app.sync;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedList;
import java.util.Queue;

public class DeviceSample implements Comparable {
    /**
     * Age in milliseconds, 7000, beyond which an unseen device counts as stale.
     */
    public static final long staleTimeoutMs = Math.round(7000.0);
    public BluetoothDevice device;
    public long lastSeen;
    public Queue<Integer> rssiQueue = new LinkedList();
    public byte[] scanRecord;

    public DeviceSample(BluetoothDevice aDevice, int aProximity, byte[] aScanRecord) {
        this.device = aDevice;
        this.scanRecord = aScanRecord;
        this.rssiQueue.add(Integer.valueOf(aProximity));
        this.lastSeen = System.currentTimeMillis();
    }

    public static boolean isValidProximity(int proximity, BluetoothDevice device) {
        // Accepts RSSI values from -127 to 0 inclusive; positive values are rejected.
        boolean isValid = proximity >= -127 && proximity <= 0;
        if (!isValid) {
            String.format("Invalid proximity (RSSI:%d, Address:%s)", new Object[]{Integer.valueOf(proximity), device.getAddress()});
        }
        return isValid;
    }

    @Override
    public int compareTo(Object other) {
        // The reversed subtraction sorts stronger averages first: comparing -40 with -70 gives -70
        // - (-40) = -30, so -40 comes first.
        return ((DeviceSample) other).getAverageRssi() - getAverageRssi();
    }

    @Override
    public boolean equals(Object object) {
        // Equality is by Bluetooth address only, so a newer sample of the same device matches the
        // stored one.
        return object instanceof DeviceSample ? this.device.getAddress().equals(((DeviceSample) object).device.getAddress()) : false;
    }

    public int getAverageRssi() {
        // With no readings the weakest value, -127, is returned; integer division truncates toward
        // zero, so -41 and -42 average to -83 / 2 = -41.
        int average = -127;
        if (!this.rssiQueue.isEmpty()) {
            int sum = 0;
            for (Integer val : this.rssiQueue) {
                sum += val.intValue();
            }
            average = sum / this.rssiQueue.size();
        }
        return average;
    }
}
