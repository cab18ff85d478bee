// Stand-in for the watch's end of one Bluetooth LE packet link, shared by StandInWatch (the normal
// link) and WatchUpdater (the update channel): the radio, the notification subscription through
// the client configuration descriptor, gathering the 20-byte packets the app writes, and framing
// replies the same way as notifications.
package standin.watch;

import android.bluetooth.BluetoothGattDescriptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

abstract class PacketLink {

    /** True while the phone has notifications on (client configuration descriptor 01 00). */
    public boolean subscribed;

    StandInWatch.Radio radio;
    private ByteArrayOutputStream incoming;
    private int incomingSequence;

    /** The setting holding the UUID of the client configuration descriptor. */
    abstract String descriptorUuid();

    public void connect(StandInWatch.Radio radio) {
        this.radio = radio;
        subscribed = false;
        incoming = null;
    }

    /**
     * The link is gone: nothing more is sent, and a half-received message is dropped (an update in
     * progress stays where it was, to be taken up by a new init).
     */
    public void disconnect() {
        radio = null;
        subscribed = false;
        incoming = null;
    }

    public void onDescriptorWrite(UUID uuid, byte[] value) {
        if (uuid.equals(UUID.fromString(descriptorUuid()))) {
            subscribed = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Gathers one packet: sequence 0 starts a message, each next one must carry the next sequence,
     * and the one with bit 7 set ends it. Returns the whole message on its last packet, else null.
     * A packet out of sequence drops the message and goes to outOfSequence.
     */
    byte[] gather(byte[] packet) {
        int sequence = packet[0] & 0x7F;
        if (sequence == 0) {
            incoming = new ByteArrayOutputStream();
        } else if (incoming == null || sequence != incomingSequence + 1) {
            incoming = null;
            outOfSequence(packet);
            return null;
        }
        incomingSequence = sequence;
        incoming.write(packet, 1, packet.length - 1);
        if ((packet[0] & 0x80) == 0) {
            return null;
        }
        byte[] message = incoming.toByteArray();
        incoming = null;
        return message;
    }

    void outOfSequence(byte[] packet) {
    }

    /** Sends a message as notifications; returns the radio it went over, null if it was not sent. */
    StandInWatch.Radio reply(byte[] message) {
        StandInWatch.Radio link = radio;
        if (message == null || link == null || !subscribed) {
            return null;
        }
        for (byte[] packet : StandInWatch.frame(message)) {
            link.send(packet);
        }
        return link;
    }
}
