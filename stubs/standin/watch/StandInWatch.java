// Stand-in for the smart watch itself, the device at the other end of the app's Bluetooth LE link
// (no watch can be attached here). It is what the app pairs with and talks to when it runs under
// Robolectric: a bonded device with an address and a name, the advertisement the pairing scan
// looks for, the GATT layout the app expects (one service with a write/notify characteristic and
// its client configuration descriptor, and the pair-key characteristic), and the watch's side of
// the framing: it gathers the 20-byte packets the app writes (header byte with a sequence number,
// bit 7 on the last packet), hands each whole command to WatchFirmware, and frames the reply the
// same way as notifications. The UUIDs, vendor id and model id are the app's settings
// (assets/settings.properties, loaded into WatchConfig). Something outside drives the radio: under
// Robolectric a small test helper (src/test/java/standin/watch/RobolectricWatchLink) hooks this
// watch to the Bluetooth shadows, which the main code cannot reach.
package standin.watch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.settings.WatchConfig;

public class StandInWatch {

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
    /** The pair key's value: 1 once the wearer has pressed the key to accept the phone. */
    public boolean pairKeyPressed = true;
    /** True while the phone has notifications on (client configuration descriptor 01 00). */
    public boolean subscribed;

    private Radio radio;
    private ByteArrayOutputStream incoming;
    private int incomingSequence;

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
        UUID service = UUID.fromString(WatchConfig.INSTANCE.jsonSchema);
        byte[] data = serviceData();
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

    public void connect(Radio radio) {
        this.radio = radio;
        subscribed = false;
        incoming = null;
    }

    /** The link is gone: nothing more is sent, and a half-received command is dropped. */
    public void disconnect() {
        radio = null;
        subscribed = false;
        incoming = null;
    }

    public void onDescriptorWrite(UUID uuid, byte[] value) {
        if (uuid.equals(UUID.fromString(WatchConfig.INSTANCE.notificationDescriptorUuid))) {
            subscribed = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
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
        int sequence = packet[0] & 0x7F;
        if (sequence == 0) {
            incoming = new ByteArrayOutputStream();
        } else if (incoming == null || sequence != incomingSequence + 1) {
            incoming = null;
            reply(new byte[]{(byte) (0x80 | (packet[1] & 0x7F)), WatchFirmware.BAD_SEQUENCE_FRAMING});
            return;
        }
        incomingSequence = sequence;
        incoming.write(packet, 1, packet.length - 1);
        if ((packet[0] & 0x80) != 0) {
            byte[] command = incoming.toByteArray();
            incoming = null;
            byte[] answer = firmware.handle(command);
            reply(answer);
            updater.afterReply(command, answer, radio);
        }
    }

    /**
     * The watch reports an event of its own (command 2): 1 goal reached, 2 and 3 new activity,
     * 5 battery changed, 6 to 8 a notification switch turned on the watch.
     */
    public void raiseEvent(int event) {
        reply(new byte[]{2, (byte) event});
    }

    private void reply(byte[] message) {
        if (message == null || radio == null || !subscribed) {
            return;
        }
        for (byte[] packet : frame(message)) {
            radio.send(packet);
        }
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
