// Stand-in for the smart watch itself, the device at the other end of the app's Bluetooth LE link
// (no watch can be attached here). It is what the app pairs with and talks to when it runs under
// Robolectric: a bonded device with an address and a name, the advertisement the pairing scan
// looks for, the GATT layout the app expects (one service with a write/notify characteristic and
// its client configuration descriptor, and the pair-key characteristic), and the watch's side of
// the framing: it gathers the 20-byte packets the app writes (header byte with a sequence number,
// bit 7 on the last packet), hands each whole command to WatchFirmware, and frames the reply the
// same way as notifications. Its side of the phone's notification forwarding, as a client of the
// GATT server the app opens on the phone, is WatchNotifications. The UUIDs, vendor id and model id
// are the app's settings (assets/settings.properties, loaded into WatchConfig). Something outside
// drives the radio: under Robolectric a small test helper
// (src/test/java/standin/watch/RobolectricWatchLink) hooks this watch to the Bluetooth shadows,
// which the main code cannot reach.
package standin.watch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.settings.WatchConfig;

public class StandInWatch extends PacketLink {

    /** Carries the watch's notifications to the phone. */
    public interface Radio {
        void send(byte[] packet);

        /** The watch ends the link (after granting a switch to update mode, or after an update). */
        default void drop() {
        }
    }

    public static final int PACKET_SIZE = 20;

    public final String address;
    public final String name;
    public final short modelId;
    public final WatchFirmware firmware;
    /** The update side: update modes, their advertisement and channel (WatchUpdater). */
    public final WatchUpdater updater = new WatchUpdater(this);
    /** The client side of the phone's notification server (WatchNotifications). */
    public final WatchNotifications notifications = new WatchNotifications();
    /** The pair key's value: 1 once the wearer has pressed the key to accept the phone. */
    public boolean pairKeyPressed = true;

    public StandInWatch(String address, String name, long nowSeconds) {
        this.address = address;
        this.name = name;
        this.modelId = WatchConfig.INSTANCE.modelIds[0];
        this.firmware = new WatchFirmware(nowSeconds, serviceData());
    }

    /** The 4 bytes of service data: vendor id, then model id, both little-endian. */
    public byte[] serviceData() {
        short vendor = WatchConfig.INSTANCE.featureFlags;
        return new byte[]{(byte) vendor, (byte) (vendor >> 8), (byte) modelId, (byte) (modelId >> 8)};
    }

    /**
     * The raw advertisement: flags, the 128-bit service data (AD type 0x21) under the watch's
     * service UUID, and the complete local name.
     */
    public byte[] advertisement() {
        return advertisement(UUID.fromString(WatchConfig.INSTANCE.jsonSchema), serviceData(), name);
    }

    /** An advertisement as above, of this service, service data and name (the updater's too). */
    static byte[] advertisement(UUID service, byte[] data, String name) {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 2 + 16 + data.length + 2 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});
        ad.put((byte) (1 + 16 + data.length)).put((byte) 0x21);
        ad.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put(data);
        ad.put((byte) (1 + label.length)).put((byte) 0x09).put(label);
        return ad.array();
    }

    /** A fresh copy of the watch's GATT service, as a phone discovers it on each connection. */
    public BluetoothGattService gattService() {
        WatchConfig config = WatchConfig.INSTANCE;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(config.jsonSchema),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(config.kind),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(config.notificationDescriptorUuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic pairKey = new BluetoothGattCharacteristic(UUID.fromString(config.locale),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        pairKey.setValue(new byte[]{(byte) (pairKeyPressed ? 1 : 0)});
        service.addCharacteristic(data);
        service.addCharacteristic(pairKey);
        return service;
    }

    @Override
    String descriptorUuid() {
        return WatchConfig.INSTANCE.notificationDescriptorUuid;
    }

    /**
     * One packet written to the data characteristic. A packet with sequence 0 starts a command,
     * each next one must carry the next sequence, and the one with bit 7 set ends it. A packet out
     * of sequence is answered with error 1 (BadSequenceFraming).
     */
    public void onWrite(UUID uuid, byte[] packet) {
        if (!uuid.equals(UUID.fromString(WatchConfig.INSTANCE.kind)) || packet == null || packet.length < 2) {
            return;
        }
        byte[] command = gather(packet);
        if (command != null) {
            byte[] answer = firmware.handle(command);
            reply(answer);
            updater.afterReply(command, answer, radio);
        }
    }

    @Override
    void outOfSequence(byte[] packet) {
        reply(new byte[]{(byte) (0x80 | (packet[1] & 0x7F)), WatchFirmware.BAD_SEQUENCE_FRAMING});
    }

    /**
     * The watch reports an event of its own (command 2): 1 goal reached, 2 and 3 new activity,
     * 5 battery changed, 6 to 8 a notification switch turned on the watch.
     */
    public void raiseEvent(int event) {
        reply(new byte[]{2, (byte) event});
    }

    /**
     * Cuts a message into packets of a header byte and up to 19 bytes. The header holds the
     * sequence number, with bit 7 set on the last packet, so a one-packet message starts with 0x80.
     */
    public static List<byte[]> frame(byte[] message) {
        List<byte[]> packets = new ArrayList<>();
        int payload = PACKET_SIZE - 1;
        int count = Math.max(1, (message.length + payload - 1) / payload);
        for (int i = 0; i < count; i++) {
            int from = i * payload;
            int to = Math.min(message.length, from + payload);
            byte[] packet = new byte[1 + to - from];
            packet[0] = (byte) ((i & 0x7F) | (i == count - 1 ? 0x80 : 0));
            System.arraycopy(message, from, packet, 1, to - from);
            packets.add(packet);
        }
        return packets;
    }
}
