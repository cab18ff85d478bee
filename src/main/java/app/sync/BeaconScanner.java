/*
 * Keeps a list of nearby Bluetooth devices built from scan callbacks and pushes sorted snapshots
 * to registered ScanListener objects. Each device's signal strength is smoothed over its last
 * seven readings. The first addListener registers scanCallback with the service, and removing the
 * last listener unregisters it. Each valid result updates the list under its own lock and notifies
 * listeners at once. Every result, valid or not, also reschedules publishRunnable on the
 * main-thread handler, so once results stop arriving listeners get one more snapshot after stale
 * entries have aged out.
 */
package app.sync;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.ble.listener.ScanResultListener;
import app.settings.WatchConfig;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconScanner {
    /**
     * Guarded by its own monitor; equality is by device address, so each device appears at most
     * once.
     */
    public final List<DeviceSample> devices = new ArrayList();
    /**
     * Guarded by its own monitor; its size going from zero and back to zero drives registration of
     * scanCallback with the service.
     */
    public final List<ScanListener> listeners = new ArrayList();
    public Handler handler;
    public MainService service;

    public ScanResultListener scanCallback = new ScanResultListener() {
        @Override
        public void onScanFinished() {
        }

        @Override
        public void onScanResult(BluetoothDevice device, byte[] bytes, int proximity, Map<UUID, byte[]> map) {
            // Readings outside -127..0 are dropped, but the delayed publish below is still
            // rescheduled.
            if (DeviceSample.isValidProximity(proximity, device)) {
                synchronized (BeaconScanner.this.devices) {
                    BeaconScanner.this.updateDevice(new DeviceSample(device, proximity, bytes));
                }
                BeaconScanner.this.notifyListeners(BeaconScanner.this.getScanResults());
            }
            BeaconScanner.this.handler.removeCallbacks(BeaconScanner.this.publishRunnable);
            // The delay is the stale timeout plus one second, 7000 + 1000 = 8000 ms, so when it
            // runs every device unseen since the last result is over the timeout and is pruned
            // from the published list whenever pruning applies.
            BeaconScanner.this.handler.postDelayed(BeaconScanner.this.publishRunnable, DeviceSample.staleTimeoutMs + Math.round(1000.0));
        }
    };

    /**
     * Posted only through the handler, so it runs on the main looper.
     */
    public Runnable publishRunnable = () -> BeaconScanner.this.notifyListeners(BeaconScanner.this.getScanResults());

    public BeaconScanner(MainService currentService) {
        this.service = currentService;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void addListener(ScanListener scanListener) {
        synchronized (this.listeners) {
            // Registration happens while the list is still empty, before the add, so the callback
            // is registered once per change from zero listeners.
            if (this.listeners.size() == 0) {
                this.service.addScanResultListener(this.scanCallback);
            }
            // Duplicates are ignored, so one removeListener call fully detaches a listener.
            if (!this.listeners.contains(scanListener)) {
                this.listeners.add(scanListener);
            }
        }
    }

    public void removeListener(ScanListener scanListener) {
        synchronized (this.listeners) {
            this.listeners.remove(scanListener);
            if (this.listeners.size() == 0) {
                this.service.removeScanResultListener(this.scanCallback);
            }
        }
    }

    public final List<ScanResult2> getScanResults() {
        List<ScanResult2> results = new ArrayList();
        synchronized (this.devices) {
            // Pruning before sorting keeps stale devices out of the result when pruning applies;
            // the sort puts the strongest average first.
            pruneStaleDevices();
            Collections.sort(this.devices);
            for (DeviceSample device : this.devices) {
                // Each result carries the smoothed average, not the latest single reading.
                results.add(new ScanResult2(device.device, device.getAverageRssi(), device.scanRecord));
            }
        }
        return results;
    }

    public final void notifyListeners(List<ScanResult2> results) {
        List<ScanListener> snapshot;
        synchronized (this.listeners) {
            // Listeners are called on a copy outside the lock, so a callback may add or remove
            // listeners without breaking the iteration or holding the lock.
            snapshot = new ArrayList(this.listeners);
        }
        for (ScanListener scanListener : snapshot) {
            scanListener.onScanResults(results);
        }
    }

    public final void updateDevice(DeviceSample updatedDevice) {
        synchronized (this.devices) {
            // indexOf relies on DeviceSample.equals, which matches by device address.
            int position = this.devices.indexOf(updatedDevice);
            if (position != -1) {
                DeviceSample existingDevice = this.devices.get(position);
                // The new sample holds a single reading, so its average is just that reading.
                int averageProximity = updatedDevice.getAverageRssi();
                // Caps the history at seven readings by dropping the oldest before appending, so
                // the average covers at most the last seven.
                if (existingDevice.rssiQueue.size() == 7) {
                    existingDevice.rssiQueue.remove();
                }
                existingDevice.rssiQueue.add(Integer.valueOf(averageProximity));
                existingDevice.lastSeen = System.currentTimeMillis();
                // Keeps the newest BluetoothDevice object; the stored scanRecord remains the one
                // from the first sighting.
                existingDevice.device = updatedDevice.device;
            } else {
                this.devices.add(updatedDevice);
            }
            pruneStaleDevices();
        }
    }

    public final void pruneStaleDevices() {
        boolean shouldUseTag = true;
        String currentDeviceModelTags = Build.MODEL;
        // On API level 21 shouldUseTag stays true, so pruning is skipped entirely.
        if (Build.VERSION.SDK_INT == 21) {
        } else if (currentDeviceModelTags == null || WatchConfig.INSTANCE.extraTags == null) {
            // No model, or no tags configured (nothing sets them yet): entries are pruned.
            shouldUseTag = false;
        } else {
            // Otherwise pruning is skipped only when the model name contains one of the configured
            // tags, compared case-insensitively.
            shouldUseTag = false;
            for (String tag : WatchConfig.INSTANCE.extraTags) {
                if (currentDeviceModelTags.toLowerCase().contains(tag.toLowerCase())) {
                    shouldUseTag = true;
                    break;
                }
            }
        }
        if (!shouldUseTag) {
            synchronized (this.devices) {
                Iterator<DeviceSample> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    // An entry is removed when more than 7000 ms has passed since it was last
                    // seen; an age of exactly 7000 ms is kept.
                    if (System.currentTimeMillis() - iterator.next().lastSeen > DeviceSample.staleTimeoutMs) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
