package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Test helper: carries the notification side of a StandInWatch (WatchNotifications) to and from
 * the GATT server the app opens on the phone, as RobolectricWatchLink carries its commands.
 * Robolectric's server shadow sends no notification and keeps no response status, so a test that
 * uses this link runs with the shadow PhoneServer below
 * ({@code @Config(shadows = RobolectricNotificationLink.PhoneServer.class)}): it hands the link the
 * service the server adds, each notification (at most MTU less 3 bytes of it go over the air, as
 * on a real link), each response and the server's close. When the server has added its service
 * while the watch is connected to the phone, the server hears the watch connect and the watch
 * links to it; the watch's writes reach the server's callback with a request id each, and every
 * callback and delivery is posted to the main looper as a real stack delivers them later. Each
 * notification delivered is reported sent to the server.
 */
public class RobolectricNotificationLink implements WatchNotifications.Server {

    /** The link of the test running: the phone's server reaches the watch through it. */
    static RobolectricNotificationLink current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final StandInWatch watch;
    private final BluetoothDevice device;
    private BluetoothGattServer server;
    private BluetoothGattService service;
    private int mtu;
    private int requests;
    /** The characteristics whose descriptor the watch wrote, by request id. */
    private final Map<Integer, UUID> descriptorWrites = new HashMap<>();

    RobolectricNotificationLink(StandInWatch watch, BluetoothDevice device) {
        this.watch = watch;
        this.device = device;
        current = this;
    }

    /** The phone's server has added its service: a watch connected to the phone links to it. */
    private void open(BluetoothGattServer opened, BluetoothGattService added) {
        if (watch.radio == null) {
            return;
        }
        server = opened;
        service = added;
        mtu = 23;
        shadowOf(server).notifyConnection(device);
        watch.notifications.link(this);
    }

    private BluetoothGattServerCallback callback() {
        return shadowOf(server).getGattServerCallback();
    }

    /** Runs a delivery on the main looper later, while the server it came from is open. */
    private void deliver(BluetoothGattServer from, Runnable delivery) {
        main.post(() -> {
            if (server != null && server == from) {
                delivery.run();
            }
        });
    }

    @Override
    public void writeDescriptor(UUID characteristic, UUID descriptor, byte[] value) {
        int request = ++requests;
        descriptorWrites.put(request, characteristic);
        deliver(server, () -> callback().onDescriptorWriteRequest(device, request,
                service.getCharacteristic(characteristic).getDescriptor(descriptor), false, true, 0, value));
    }

    @Override
    public void write(UUID characteristic, byte[] value) {
        int request = ++requests;
        deliver(server, () -> callback().onCharacteristicWriteRequest(device, request,
                service.getCharacteristic(characteristic), false, true, 0, value));
    }

    @Override
    public void exchangeMtu(int mtu) {
        this.mtu = mtu;
        deliver(server, () -> callback().onMtuChanged(device, mtu));
    }

    /**
     * Shadow of the phone's GATT server that hands the link of the test what a real stack sends on:
     * the service added, notifications, responses, the close.
     */
    @Implements(BluetoothGattServer.class)
    public static class PhoneServer extends ShadowBluetoothGattServer {
        @RealObject
        BluetoothGattServer real;

        @Override
        @Implementation
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            RobolectricNotificationLink link = current;
            if (link != null) {
                link.main.post(() -> link.open(real, service));
            }
            return added;
        }

        @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm, byte[] value) {
            RobolectricNotificationLink link = current;
            if (link != null && device.equals(link.device)) {
                UUID uuid = characteristic.getUuid();
                byte[] sent = Arrays.copyOf(value, Math.min(value.length, link.mtu - 3));
                link.deliver(real, () -> {
                    link.watch.notifications.onNotification(uuid, sent);
                    link.callback().onNotificationSent(device, 0);
                });
            }
            return BluetoothStatusCodes.SUCCESS;
        }

        @Override
        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            RobolectricNotificationLink link = current;
            if (link != null && device.equals(link.device)) {
                UUID descriptorOf = link.descriptorWrites.remove(requestId);
                link.deliver(real, () -> {
                    if (descriptorOf != null) {
                        link.watch.notifications.onDescriptorWrite(descriptorOf, status);
                    } else {
                        link.watch.notifications.onWrite(status);
                    }
                });
            }
            return super.sendResponse(device, requestId, status, offset, value);
        }

        @Override
        @Implementation
        protected void close() {
            super.close();
            RobolectricNotificationLink link = current;
            if (link != null && link.server == real) {
                link.server = null;
            }
        }
    }
}
