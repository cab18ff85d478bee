package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.settings.WatchConfig;
import com.hp.bluetoothservices.DfuRadioNordicService;

/**
 * Test helper: puts a StandInWatch on Robolectric's Bluetooth shadows. The watch's device is
 * bonded and known to the adapter, its advertisement waits in the LE scanner (the shadow hands it
 * to every scan that starts), and each GATT client the app opens to it gets the watch's service
 * to discover. The shadows call the app's GATT callback at once and fire no notifications; this
 * helper sits between them, posts every callback to the main looper as a real stack delivers them
 * later, gives the watch each packet the app writes and each descriptor write, and delivers the
 * watch's packets as notifications. When the watch ends the link (status 19) to switch to an
 * update mode, connections go to its update side (RobolectricUpdateLink), it advertises that mode's
 * data to the scans running (the shadow keeps handing new scans the normal advertisement), and a
 * radio update the app starts (Nordic's DfuRadioNordicService) is run against it, as the library
 * would, until it is back in normal mode. The watch's side of the notification forwarding reaches
 * the phone's GATT server through RobolectricNotificationLink.
 */
public class RobolectricWatchLink {

    public final StandInWatch watch;
    public final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BluetoothAdapter adapter;
    private final RobolectricUpdateLink updates;
    private Link link;
    private int radioUpdatesRun;

    public RobolectricWatchLink(Context context, StandInWatch watch) {
        this.watch = watch;
        this.context = context;
        updates = new RobolectricUpdateLink(context, watch);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(watch.address);
        new RobolectricNotificationLink(watch, device);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(watch.name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::attach);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(watch.advertisement()), -58, SystemClock.elapsedRealtimeNanos()));
    }

    /** The watch goes out of range: the app hears of a lost link (status 8, connection timeout). */
    public void loseLink() {
        link.lost = true;
        link.gatt.disconnect();
    }

    /** The wearer presses the watch's pair key: the key reads 1 from now on. */
    public void pressPairKey() {
        watch.pairKeyPressed = true;
        link.pairKey.setValue(new byte[]{1});
    }

    /** Runs the main looper until the condition holds, for at most 5 s of real time. */
    public static boolean pump(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Moves the clock on, running what falls due on the main looper. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** In an update mode: the advertisement to the scans running, and a radio update started. */
    private final Runnable updateMode = new Runnable() {
        @Override
        public void run() {
            if (watch.updater.mode == WatchUpdater.MODE_NORMAL) {
                return;
            }
            ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(watch.updater.advertisement()), -58,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
            int started = 0;
            for (Intent service : shadowOf((Application) context.getApplicationContext()).getAllStartedServices()) {
                if (DfuRadioNordicService.class.getName().equals(service.getComponent().getClassName())
                        && ++started > radioUpdatesRun) {
                    radioUpdatesRun++;
                    watch.updater.radioUpdate(context, service);
                }
            }
            main.postDelayed(this, 200);
        }
    };

    private void attach(BluetoothGatt gatt) {
        if (watch.updater.mode != WatchUpdater.MODE_NORMAL) {
            updates.attach(gatt);
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = watch.gattService();
        shadowGatt.addDiscoverableService(service);
        if (link != null) {
            link.closed = true;
        }
        link = new Link(gatt, shadowGatt.getGattCallback(),
                service.getCharacteristic(UUID.fromString(WatchConfig.INSTANCE.kind)));
        link.pairKey = service.getCharacteristic(UUID.fromString(WatchConfig.INSTANCE.locale));
        shadowGatt.setGattCallback(link);
        watch.connect(link);
    }

    /** One GATT client's link to the watch. */
    private class Link extends BluetoothGattCallback implements StandInWatch.Radio {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic data;
        BluetoothGattCharacteristic pairKey;
        boolean lost;
        boolean dropped;
        boolean closed;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic data) {
            this.gatt = gatt;
            this.app = app;
            this.data = data;
        }

        @Override
        public void send(byte[] packet) {
            main.post(() -> {
                if (!closed) {
                    data.setValue(packet);
                    app.onCharacteristicChanged(gatt, data, packet);
                }
            });
        }

        /** The watch ends the link (status 19) and restarts in the mode it was asked for. */
        @Override
        public void drop() {
            dropped = true;
            main.post(gatt::disconnect);
            main.removeCallbacks(updateMode);
            main.postDelayed(updateMode, 200);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !closed) {
                watch.disconnect();
                closed = true;
            }
            int reported = lost ? 8 : dropped ? 19 : status;
            main.post(() -> app.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // The app reads an unpressed pair key again at once until it is pressed; each read
            // takes a connection interval of the clock.
            main.postDelayed(() -> app.onCharacteristicRead(g, c, value, status), watch.pairKeyPressed ? 0 : 30);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            main.post(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (!closed) {
                    watch.onWrite(c.getUuid(), packet);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue().clone();
            main.post(() -> {
                if (!closed) {
                    watch.onDescriptorWrite(d.getUuid(), value);
                }
                app.onDescriptorWrite(g, d, status);
            });
        }
    }
}
