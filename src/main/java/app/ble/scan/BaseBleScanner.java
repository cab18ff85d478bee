/*
 * Parses raw BLE advertising records and forwards devices that pass a configurable filter to
 * registered ScanResultListeners. Subclasses hand each advertisement's device, RSSI and bytes to
 * processScanResult. That method splits the bytes into length-type-data structures and collects
 * service UUIDs and 128-bit service data. It then applies the UUID, vendor id and device filters
 * before calling sendScanResult. setFilter and reset write the filter state read there,
 * prepareAdapter refreshes the Bluetooth adapter, and the listener list is guarded by lock.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.ble.listener.ScanResultListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BaseBleScanner {
    public BluetoothAdapter adapter;
    /**
     * Optional single-device filter, compared with equals only after the vendor id matches;
     * setFilter clears it.
     */
    public BluetoothDevice device = null;
    public Context context;
    public Handler handler;
    /**
     * Guards listeners; add, remove and both dispatch methods synchronize on it.
     */
    public final Object lock;
    public List<ScanResultListener> listeners;
    public boolean scanning;
    /**
     * Service UUID filter; null means every advertising device is reported.
     */
    public UUID uuid;
    /**
     * Expected first two service-data bytes, low byte first; 0 disables the vendor and device
     * checks.
     */
    public short vendorId;


    public BaseBleScanner(Context aContext) {
        this.context = aContext;
        // new Handler() binds to the constructing thread's Looper, so the scanner must be built on
        // a Looper thread, and delayed work such as scan timeouts runs there.
        this.handler = new Handler();
        this.lock = new Object();
        this.listeners = new ArrayList<ScanResultListener>();
        this.scanning = false;
        this.setFilter(null, (short) 0);
    }

    public void addScanResultListener(ScanResultListener aListener) {
        try {
            synchronized (this.lock) {
                // Duplicates, judged by equals, are ignored.
                if (this.listeners.contains(aListener) == false) {
                    this.listeners.add(aListener);
                }
            }
        } catch (Exception exception) {
            Log.e("BaseBleScanner", "addScanResultListener.Exception = " + exception.getMessage());
        }
    }

    public void notifyScanFinished() {
        try {
            synchronized (this.lock) {
                if (this.listeners.size() > 0) {
                    // Callbacks run under lock over a copy, so adding or removing listeners from
                    // inside one does not disturb the loop.
                    for (ScanResultListener listener : new ArrayList<ScanResultListener>(this.listeners)) {
                        listener.onScanFinished();
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("BaseBleScanner", "sendScanResult.Exception = " + exception.getMessage());
        }
    }

    public void processScanResult(BluetoothDevice aDevice, int aRssi, byte[] aRecord) {
        if (aDevice == null) {
            Log.e("BaseBleScanner", "processScanResult.aDevice.Null");
        } else {
            // Maps each UUID found in the advertisement to its service data, or to null for UUIDs
            // that appear only in UUID lists.
            Map<UUID, byte[]> map = new HashMap<UUID, byte[]>();
            if ((aRecord != null) && (aRecord.length > 0)) {
                ByteBuffer wrap = ByteBuffer.wrap(aRecord).order(ByteOrder.LITTLE_ENDIAN);
                // Advertising structures: length byte (covering type and data), type byte, data
                while (wrap.remaining() >= 2) {
                    int length = wrap.get() & 0xFF;
                    byte type = wrap.get();
                    // A zero length marks the end of meaningful data, and a length that runs past
                    // the buffer means a truncated structure, so parsing stops instead of reading
                    // beyond it.
                    if ((length == 0) || (length - 1 > wrap.remaining())) {
                        break;
                    }
                    // end is where the next structure starts; length counts the type byte, hence
                    // the minus one. For example, bytes 03 03 0D 18 give length 3, type 3 and two
                    // data bytes.
                    int end = wrap.position() + length - 1;
                    if ((type == 2) || (type == 3)) {
                        // 16-bit service UUIDs
                        for (; length >= 3; length -= 2) {
                            // Each 16-bit UUID is read little-endian and placed into the Bluetooth
                            // base UUID. String.format prints a negative short as its unsigned
                            // 16-bit value, and a length of 5 yields two UUIDs.
                            String uuidString = String.format("%08x-0000-1000-8000-00805f9b34fb", wrap.getShort());
                            map.put(UUID.fromString(uuidString), null);
                        }
                    } else if ((type == 6) || (type == 7)) {
                        // 128-bit service UUIDs
                        for (; length >= 17; length -= 16) {
                            // Little-endian order puts the low 64 bits first, so least is read
                            // before most.
                            long least = wrap.getLong();
                            long most = wrap.getLong();
                            map.put(new UUID(most, least), null);
                        }
                    } else if ((type == 33) && (length >= 17)) {
                        // Service data with a 128-bit UUID
                        long least = wrap.getLong();
                        long most = wrap.getLong();
                        UUID uuid = new UUID(most, least);
                        // The bytes left after the type and the UUID are the payload, so a length
                        // of 20 leaves 3 bytes; with exactly 17 nothing is stored and the UUID
                        // stays out of the map.
                        length -= 17;
                        if (length > 0) {
                            byte[] data = new byte[length];
                            for (int j = 0; j < length; j++) {
                                data[j] = wrap.get();
                            }
                            map.put(uuid, data);
                        }
                    }
                    // Jumping to end whatever was consumed skips unknown types and any leftover
                    // odd byte, keeping the next length byte in step.
                    wrap.position(end);
                }
            }
            String summary = null;
            // Filters cascade: UUID, then non-empty service data, then vendor id, then device;
            // only the passing branches call sendScanResult, and summary records which branch was
            // taken.
            if (this.uuid != null) {
                if (map.containsKey(this.uuid)) {
                    byte[] serviceData = map.get(this.uuid);
                    if ((serviceData != null) && (serviceData.length > 0)) {
                        if (this.vendorId == 0) {
                            summary = "FoundWithoutVendorIdFilter ***";
                            // The record passed on is the matched service data, not the raw
                            // advertisement.
                            this.sendScanResult(aDevice, serviceData, aRssi, map);
                        } else if ((serviceData.length >= 2) && (serviceData[0] == (byte) (this.vendorId & 0xFF)) && (serviceData[1] == (byte) ((this.vendorId >> 8) & 0xFF))) {
                            if (this.device != null) {
                                if (this.device.equals(aDevice)) {
                                    summary = "FoundWithDeviceFilter ***";
                                    this.sendScanResult(aDevice, serviceData, aRssi, map);
                                } else {
                                    summary = "DeviceNotFound: " + this.device;
                                }
                            } else {
                                summary = "FoundWithVendorIdFilter ***";
                                this.sendScanResult(aDevice, serviceData, aRssi, map);
                            }
                        } else {
                            summary = "VendorIdNotFound: " + this.vendorId;
                        }
                    } else {
                        summary = "ServiceDataNotFound ***";
                    }
                } else {
                    summary = "ParseUuidNotFound: " + this.uuid;
                }
            } else {
                summary = "FoundWithoutUuidFilter ***";
                // Without a UUID filter every device is reported, with a null record.
                this.sendScanResult(aDevice, null, aRssi, map);
            }
            Object[] objArrays = new Object[]{aDevice.getName(), aDevice.getAddress(), aRssi, summary};
            // The formatted summary is built but not logged
            String.format("(%s = %s, %d) = %s", objArrays);
        }
    }

    /**
     * Only re-reads the adapter and reports whether it exists and is enabled; subclasses override
     * this to start or stop scanning using the two flags.
     */
    public boolean prepareAdapter(boolean aStart, boolean aTimeout) {
        boolean isbtReady = false;
        if (this.context == null) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            this.adapter = ((BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        isbtReady = (this.adapter != null) && this.adapter.isEnabled();
        return isbtReady;
    }

    /**
     * prepareAdapter(false, false) is dispatched virtually, so in PostBleScanner this also stops
     * any running scan.
     */
    public void reset() {
        this.setFilter(null, (short) 0);
        this.prepareAdapter(false, false);
    }

    /**
     * Setting the UUID or vendor id always clears the device filter.
     */
    public void setFilter(UUID aUuid, short aVendorId) {
        this.uuid = aUuid;
        this.vendorId = aVendorId;
        this.device = null;
    }

    public void removeScanResultListener(ScanResultListener aListener) {
        try {
            synchronized (this.lock) {
                if (this.listeners.contains(aListener)) {
                    this.listeners.remove(aListener);
                }
            }
        } catch (Exception exception) {
            Log.e("BaseBleScanner", "removeScanResultListener.Exception = " + exception.getMessage());
        }
    }

    /**
     * Listeners are called in registration order over a copy while lock is held; an exception from
     * one skips the rest and is only logged.
     */
    public void sendScanResult(BluetoothDevice aDevice, byte[] aRecord, int aRssi, Map<UUID, byte[]> aServiceData) {
        try {
            synchronized (this.lock) {
                if (this.listeners.size() > 0) {
                    for (ScanResultListener listener : new ArrayList<ScanResultListener>(this.listeners)) {
                        listener.onScanResult(aDevice, aRecord, aRssi, aServiceData);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("BaseBleScanner", "sendScanResult.Exception = " + exception.getMessage());
        }
    }
}
