// Stand-in for the watch's side of the phone's notification forwarding, the part of StandInWatch
// that is a GATT client of the server the app opens on the phone (notify.gatt.server.
// GattServerManager). Once linked it subscribes to the server's notification and actions
// characteristics (the enable value written to each one's client configuration descriptor) and
// keeps the notifications the phone posts and updates, dropping the ones it removes: each comes as
// a 13-byte summary [event 1 posted, 2 updated, 3 removed][id:4][category][timestamp:4][priority]
// [visibility][flags]. It writes its requests to the control characteristic, [command][id:4] then
// the command's bytes: 1 attributes (count, then their ids), 2 actions, 3 perform an action (1
// dismiss, 2 open, or 255 and an action id the phone listed), 4 and 5 extended attributes; the
// phone answers each write with a status and sends the data in chunks of at most MTU less 3 bytes
// on the actions characteristic, which the watch gathers until a whole reply is read. UUIDs are
// the app's (BleUuids); multi-byte values are little-endian. Something outside carries its writes
// and the phone's notifications: under Robolectric the test helper
// src/test/java/standin/watch/RobolectricNotificationLink.
package standin.watch;

import static app.ble.uuid.BleUuids.clientConfigUuid;
import static app.ble.uuid.BleUuids.fourthServiceUuid;
import static app.ble.uuid.BleUuids.secondServiceUuid;
import static app.ble.uuid.BleUuids.thirdServiceUuid;

import android.bluetooth.BluetoothGattDescriptor;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WatchNotifications {

    /** Carries the watch's writes to the phone's GATT server. */
    public interface Server {
        void writeDescriptor(UUID characteristic, UUID descriptor, byte[] value);

        void write(UUID characteristic, byte[] value);

        void exchangeMtu(int mtu);
    }

    private static final int SUMMARY_SIZE = 13;
    /** The built-in actions of command 3. */
    public static final int DISMISS = 1;
    public static final int OPEN = 2;

    /** A notification as the watch keeps it: its last summary, and what it asked the phone about it. */
    public static class Notice {
        /** 1 posted, 2 updated. */
        public int event;
        public int category;
        public int timestamp;
        public int priority;
        public int visibility;
        public int flags;
        /** Attributes by id, as the phone sent them (6 title, 7 subtext, 8 text, ...). */
        public final Map<Integer, byte[]> attributes = new HashMap<>();
        /** The actions the phone listed: id, label. */
        public final Map<Integer, String> actions = new LinkedHashMap<>();
        /** Extended attributes: by group, then by id. */
        public final Map<Integer, Map<Integer, byte[]>> extended = new HashMap<>();
    }

    /** The notifications the watch keeps, by id. */
    public final Map<Integer, Notice> notices = new LinkedHashMap<>();
    /**
     * The phone's answer to the last request: -1 until it comes, 0 taken; 128 unknown command, 129
     * wrong length, 130 unknown notification, 131 invalid action.
     */
    public int status = -1;
    private final Set<UUID> subscriptions = new HashSet<>();
    private final ByteArrayOutputStream summaries = new ByteArrayOutputStream();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private Server server;

    /** Linked to the phone's server: subscribes to its two notify characteristics. */
    public void link(Server server) {
        this.server = server;
        subscriptions.clear();
        summaries.reset();
        replies.reset();
        server.writeDescriptor(secondServiceUuid, clientConfigUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        server.writeDescriptor(fourthServiceUuid, clientConfigUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** True once the phone took both subscriptions. */
    public boolean subscribed() {
        return subscriptions.size() == 2;
    }

    public void onDescriptorWrite(UUID characteristic, int status) {
        if (status == 0) {
            subscriptions.add(characteristic);
        }
    }

    public void onWrite(int status) {
        this.status = status;
    }

    /** Asks for a larger ATT MTU: the phone's chunks grow to MTU less 3 bytes. */
    public void exchangeMtu(int mtu) {
        server.exchangeMtu(mtu);
    }

    /** Command 1: the attributes of these ids. */
    public void askAttributes(int id, int... attributes) {
        int[] fields = new int[attributes.length + 1];
        fields[0] = attributes.length;
        System.arraycopy(attributes, 0, fields, 1, attributes.length);
        request(1, id, fields);
    }

    /** Command 2: the actions the notification offers. */
    public void askActions(int id) {
        request(2, id);
    }

    /** Command 3 with a built-in action (DISMISS, OPEN). */
    public void perform(int id, int action) {
        request(3, id, action);
    }

    /** Command 3 with one of the actions the phone listed: 255, then its id. */
    public void pick(int id, int action) {
        request(3, id, 255, action);
    }

    /** Command 4: the list of extended attributes. */
    public void listExtended(int id) {
        request(4, id);
    }

    /** Command 5: the extended attributes, then four bytes the phone takes and does not read (zeros). */
    public void readExtended(int id) {
        request(5, id, 0, 0, 0, 0);
    }

    private void request(int command, int id, int... fields) {
        ByteBuffer out = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) command).putInt(id);
        for (int field : fields) {
            out.put((byte) field);
        }
        status = -1;
        server.write(thirdServiceUuid, out.array());
    }

    /** A notification from the phone: a chunk of summaries, or of a reply on the actions characteristic. */
    public void onNotification(UUID characteristic, byte[] value) {
        if (characteristic.equals(secondServiceUuid)) {
            summaries.write(value, 0, value.length);
            byte[] gathered = summaries.toByteArray();
            int at = 0;
            for (; at + SUMMARY_SIZE <= gathered.length; at += SUMMARY_SIZE) {
                summary(ByteBuffer.wrap(gathered, at, SUMMARY_SIZE).order(ByteOrder.LITTLE_ENDIAN));
            }
            summaries.reset();
            summaries.write(gathered, at, gathered.length - at);
        } else if (characteristic.equals(fourthServiceUuid)) {
            replies.write(value, 0, value.length);
            ByteBuffer in = ByteBuffer.wrap(replies.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            int start = 0;
            try {
                while (in.hasRemaining()) {
                    reply(in);
                    start = in.position();
                }
            } catch (BufferUnderflowException partial) {
                // the rest of this reply comes in the next chunks
            }
            replies.reset();
            replies.write(in.array(), start, in.limit() - start);
        }
    }

    private void summary(ByteBuffer in) {
        int event = in.get();
        int id = in.getInt();
        if (event == 3) {
            notices.remove(id);
            return;
        }
        Notice notice = notices.computeIfAbsent(id, key -> new Notice());
        notice.event = event;
        notice.category = in.get() & 0xFF;
        notice.timestamp = in.getInt();
        notice.priority = in.get() & 0xFF;
        notice.visibility = in.get() & 0xFF;
        notice.flags = in.get() & 0xFF;
    }

    /**
     * One whole reply, [command][id:4][count] then per item: attributes (1) [id][length:2][value],
     * actions (2) [id][label length][label], extended attributes (4, 5) per group [group][count]
     * then its attributes as in 1. It is read whole before the notice takes it; a reply about a
     * notification the watch no longer keeps is dropped, and a reply it cannot read empties the
     * gathered bytes.
     */
    private void reply(ByteBuffer in) {
        int command = in.get();
        int id = in.getInt();
        int count = in.get() & 0xFF;
        Notice notice = notices.get(id);
        switch (command) {
            case 1: {
                Map<Integer, byte[]> attributes = attributes(in, count);
                if (notice != null) {
                    notice.attributes.putAll(attributes);
                }
                break;
            }
            case 2: {
                Map<Integer, String> actions = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    int action = in.get() & 0xFF;
                    actions.put(action, new String(bytes(in, in.get() & 0xFF), StandardCharsets.UTF_8));
                }
                if (notice != null) {
                    notice.actions.clear();
                    notice.actions.putAll(actions);
                }
                break;
            }
            case 4:
            case 5: {
                Map<Integer, Map<Integer, byte[]>> groups = new HashMap<>();
                for (int i = 0; i < count; i++) {
                    int group = in.get() & 0xFF;
                    groups.put(group, attributes(in, in.get() & 0xFF));
                }
                if (notice != null) {
                    notice.extended.putAll(groups);
                }
                break;
            }
            default:
                in.position(in.limit());
        }
    }

    private static Map<Integer, byte[]> attributes(ByteBuffer in, int count) {
        Map<Integer, byte[]> attributes = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int attribute = in.get() & 0xFF;
            attributes.put(attribute, bytes(in, in.getShort() & 0xFFFF));
        }
        return attributes;
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }
}
