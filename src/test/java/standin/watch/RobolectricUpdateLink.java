package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.settings.WatchConfig;

/**
 * Test helper: puts the update side of a StandInWatch (WatchUpdater, in main-chip update mode) on
 * Robolectric's Bluetooth shadows, as RobolectricWatchLink does for the normal link. Each GATT
 * client the app opens to the watch gets the update service to discover, with notifications
 * allowed on its characteristic; the shadows' callbacks are posted to the main looper, and none
 * reaches the app once it closed that client, as on a real stack. The watch's packets arrive as
 * notifications, and when the watch ends the link the app hears a disconnect by the remote side.
 * garbleNextPage spoils one byte of the next page on its way, as a radio error would.
 */
public class RobolectricUpdateLink {

    public final StandInWatch watch;
    public final BluetoothDevice device;
    public boolean garbleNextPage;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;

    public RobolectricUpdateLink(Context context, StandInWatch watch) {
        this.watch = watch;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(watch.address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(watch.name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::attach);
    }

    /** Runs main looper tasks one at a time until the condition holds; false after 20000 tasks. */
    public static boolean pump(BooleanSupplier condition) {
        for (int tasks = 0; tasks < 20000; tasks++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return condition.getAsBoolean();
    }

    /** Takes over a GATT client the app opened to the watch (RobolectricWatchLink hands it those in update mode). */
    void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = watch.updater.gattService();
        BluetoothGattCharacteristic data = service.getCharacteristic(UUID.fromString(WatchConfig.INSTANCE.deviceOrientation));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(data);
        if (link != null) {
            link.closed = true;
        }
        link = new Link(gatt, shadowGatt, shadowGatt.getGattCallback(), data);
        shadowGatt.setGattCallback(link);
        watch.updater.connect(link);
    }

    /** One GATT client's link to the watch's update side. */
    private class Link extends BluetoothGattCallback implements StandInWatch.Radio {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic data;
        boolean dropped;
        boolean closed;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app, BluetoothGattCharacteristic data) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.data = data;
        }

        /** Delivers a callback later on the main looper, unless the app has closed the client. */
        void deliver(Runnable callback) {
            main.post(() -> {
                if (!shadow.isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void send(byte[] packet) {
            deliver(() -> {
                if (!closed) {
                    data.setValue(packet);
                    app.onCharacteristicChanged(gatt, data, packet);
                }
            });
        }

        @Override
        public void drop() {
            dropped = true;
            main.post(gatt::disconnect);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !closed) {
                watch.updater.disconnect();
                closed = true;
            }
            // 19: the remote side ended the link.
            int reported = dropped ? 19 : status;
            deliver(() -> app.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            if (garbleNextPage && (packet[0] & 0x7F) == 3) {
                garbleNextPage = false;
                packet[5] ^= 0x01;
            }
            deliver(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (!closed) {
                    watch.updater.onWrite(c.getUuid(), packet);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue().clone();
            deliver(() -> {
                if (!closed) {
                    watch.updater.onDescriptorWrite(d.getUuid(), value);
                }
                app.onDescriptorWrite(g, d, status);
            });
        }
    }
}
