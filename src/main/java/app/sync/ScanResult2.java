/*
 * Carries one device, its averaged signal strength and its scan record, as handed to scan
 * listeners.
 */
package app.sync;

import android.bluetooth.BluetoothDevice;

public class ScanResult2 {
    public BluetoothDevice device;
    public int proximity;
    public byte[] scanRecord;

    public ScanResult2(BluetoothDevice aDevice, int aProximity, byte[] aScanRecord) {
        this.device = aDevice;
        this.proximity = aProximity;
        this.scanRecord = aScanRecord;
    }

    public short getDataShort() {
        // Reads bytes 2 and 3 of the record as a little-endian signed 16-bit value: the high byte
        // keeps its sign and the low byte is masked, so bytes 0x34, 0x12 give 0x1234. The record
        // needs at least four bytes.
        byte[] data = new byte[]{this.scanRecord[2], this.scanRecord[3]};
        return (short) ((data[1] << 8) + (data[0] & 255));
    }

    @Override
    public String toString() {
        return String.format("{device:%s, address:%s, proximity:%d}", new Object[]{this.device.getName(), this.device.getAddress(), Integer.valueOf(this.proximity)});
    }
}
