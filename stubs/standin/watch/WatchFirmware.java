// Stand-in for the smart watch's firmware, the command side of StandInWatch (see there): it keeps
// the watch's state (time, system config, daily goal, world clocks, calendar entries, attributes,
// activity entries waiting to be read, battery) and answers each command the app sends with the
// reply the app's parser for that code accepts, or with an error frame. Messages here carry no
// packet headers: byte 0 is the command code, multi-byte values are little-endian.
package standin.watch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WatchFirmware {

    public static final byte BAD_SEQUENCE_FRAMING = 1;
    public static final byte INVALID_ARGUMENTS = 2;
    public static final byte REQUEST_NOT_FOUND = 3;
    public static final byte NO_MORE_DATA = 5;
    public static final byte INVALID_COMMAND_LENGTH = 6;
    public static final byte INVALID_COMMAND = 8;

    private static final byte[] DFU_PREAMBLE = {(byte) 0xD4, 0x17, (byte) 0xA6, (byte) 0x84};

    /** A calendar entry as the watch stores it. */
    public static class CalendarEvent {
        public String title;
        public String location;
        public long startSeconds;
        public int duration;
    }

    public long epochSeconds;
    public int zoneQuarterHours;
    public boolean timeSet;
    /** System config by field: the value byte, and for field 1 (do not disturb) start and end minutes. */
    public final Map<Byte, Integer> config = new HashMap<>();
    public int dndStart = 22 * 60;
    public int dndEnd = 7 * 60;
    public final Map<Byte, Byte> appConfig = new HashMap<>();
    public long goalTarget = 10000;
    public final List<String> clockLabels = new ArrayList<>();
    /** World clock offsets in 15-minute units. */
    public final List<Integer> clockOffsets = new ArrayList<>();
    public final Map<Long, CalendarEvent> calendar = new LinkedHashMap<>();
    public final Map<Byte, byte[]> attributes = new HashMap<>();
    /** Activity entries not yet read: timestamp in seconds, steps. */
    public final Deque<long[]> activity = new ArrayDeque<>();
    public long stepsToday;
    public byte batteryStatus = 0;
    public byte batteryLevel = 80;
    public byte dfuMode;

    public WatchFirmware(long nowSeconds, byte[] serviceData) {
        for (byte field = 1; field <= 8; field++) {
            config.put(field, field == 5 || field == 6 || field == 8 ? 1 : 0);
        }
        config.put((byte) 3, 2);
        attributes.put((byte) 1, "SIW-0001".getBytes(StandardCharsets.UTF_8));
        attributes.put((byte) 2, new byte[]{0x19, (byte) 0xEA, 0x00, 0x00, 0x00, 0x42});
        // Main-chip and radio versions: revisions as the app and the cloud read them (decimal
        // numbers), those the app's update files bring (a taken image sets its own, WatchUpdater).
        attributes.put((byte) 3, "2.14".getBytes(StandardCharsets.UTF_8));
        attributes.put((byte) 4, "1.31".getBytes(StandardCharsets.UTF_8));
        attributes.put((byte) 5, serviceData);
        attributes.put((byte) 6, new byte[]{0x42, 0x00, 0x0A, 0x01});
        attributes.put((byte) 7, "B".getBytes(StandardCharsets.UTF_8));
        long hour = nowSeconds - nowSeconds % 3600;
        long[] steps = {420, 1310, 875};
        for (int i = 0; i < steps.length; i++) {
            activity.add(new long[]{hour - (steps.length - i) * 3600L, steps[i]});
            stepsToday += steps[i];
        }
    }

    /** Status bits as command 1 reports them (see the app's SysStatus). */
    public int statusBits() {
        return (calendar.isEmpty() ? 4 : 0) | (timeSet ? 0 : 8)
                | (goalTarget > 0 && stepsToday >= goalTarget ? 16 : 0) | (activity.isEmpty() ? 0 : 32);
    }

    /**
     * Answers one command; null when the command gets no answer (the phone's acknowledgement of a
     * system event, code 2).
     */
    public byte[] handle(byte[] command) {
        byte code = command[0];
        switch (code) {
            case 1:
                return message(code, le(statusBits(), 2));
            case 2:
                return null;
            case 3:
                if (command.length < 6) return error(code, INVALID_COMMAND_LENGTH);
                epochSeconds = readLe(command, 1, 4);
                zoneQuarterHours = command[5];
                timeSet = true;
                return ack(code);
            case 4:
                if (command.length < 3) return error(code, INVALID_COMMAND_LENGTH);
                appConfig.put(command[1], command[2]);
                return ack(code);
            case 6:
                return setWorldClocks(command);
            case 7: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(clockLabels.size());
                for (int i = 0; i < clockLabels.size(); i++) {
                    byte[] label = clockLabels.get(i).getBytes(StandardCharsets.UTF_8);
                    out.write(clockOffsets.get(i));
                    out.write(label.length);
                    out.write(label, 0, label.length);
                }
                return message(code, out.toByteArray());
            }
            case 8:
                return setCalendarEntry(command);
            case 9: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(calendar.size());
                for (long id : calendar.keySet()) {
                    out.write(le(id, 4), 0, 4);
                }
                return message(code, out.toByteArray());
            }
            case 14:
                return message(code, new byte[]{batteryStatus, batteryLevel});
            case 15:
                return setSystemConfig(command);
            case 16: {
                if (command.length < 2) return error(code, INVALID_COMMAND_LENGTH);
                Integer value = config.get(command[1]);
                if (value == null) return error(code, REQUEST_NOT_FOUND);
                return command[1] == 1
                        ? message(code, concat(new byte[]{1, 5, value.byteValue()}, concat(le(dndStart, 2), le(dndEnd, 2))))
                        : message(code, new byte[]{command[1], 1, value.byteValue()});
            }
            case 18:
                if (command.length < 6) return error(code, INVALID_COMMAND_LENGTH);
                if (command[5] != 0) return error(code, INVALID_ARGUMENTS);
                goalTarget = readLe(command, 1, 4);
                return ack(code);
            case 19:
                return message(code, concat(le(goalTarget, 4), concat(new byte[]{0}, le(stepsToday, 4))));
            case 20: {
                long[] entry = activity.poll();
                if (entry == null) return error(code, NO_MORE_DATA);
                byte state = (byte) (activity.isEmpty() ? 0 : 1);
                return message(code, concat(le(entry[0], 4), concat(le(entry[1], 2), new byte[]{state})));
            }
            case 21: {
                if (command.length < 2) return error(code, INVALID_COMMAND_LENGTH);
                byte[] value = attributes.get(command[1]);
                if (value == null) return error(code, REQUEST_NOT_FOUND);
                return message(code, concat(new byte[]{command[1], (byte) value.length}, value));
            }
            case 35:
                return ack(code);
            case 112:
                if (command.length < 6) return error(code, INVALID_COMMAND_LENGTH);
                if (!Arrays.equals(Arrays.copyOfRange(command, 1, 5), DFU_PREAMBLE)
                        || (command[5] != 1 && command[5] != 2)) {
                    return error(code, INVALID_ARGUMENTS);
                }
                dfuMode = command[5];
                return ack(code);
            default:
                return error(code, INVALID_COMMAND);
        }
    }

    /** Command 6: count (at most 5), then per clock its offset in 15-minute units, label length, label. */
    private byte[] setWorldClocks(byte[] command) {
        byte code = command[0];
        if (command.length < 2) return error(code, INVALID_COMMAND_LENGTH);
        int count = command[1] & 0xFF;
        if (count > 5) return error(code, INVALID_ARGUMENTS);
        List<String> labels = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        int at = 2;
        for (int i = 0; i < count; i++) {
            if (command.length < at + 2 || command.length < at + 2 + (command[at + 1] & 0xFF)) {
                return error(code, INVALID_COMMAND_LENGTH);
            }
            int length = command[at + 1] & 0xFF;
            offsets.add((int) command[at]);
            labels.add(new String(command, at + 2, length, StandardCharsets.UTF_8));
            at += 2 + length;
        }
        clockLabels.clear();
        clockLabels.addAll(labels);
        clockOffsets.clear();
        clockOffsets.addAll(offsets);
        return ack(code);
    }

    /**
     * Command 8: id, type (1 add, 2 update, 3 invite, 4 delete), then unless deleting the title,
     * the location (each with its length first), the start in seconds and the duration.
     */
    private byte[] setCalendarEntry(byte[] command) {
        byte code = command[0];
        if (command.length < 6) return error(code, INVALID_COMMAND_LENGTH);
        long id = readLe(command, 1, 4);
        byte type = command[5];
        if (type < 1 || type > 4) return error(code, INVALID_ARGUMENTS);
        if ((type == 2 || type == 4) && !calendar.containsKey(id)) return error(code, REQUEST_NOT_FOUND);
        if (type == 4) {
            calendar.remove(id);
            return ack(code);
        }
        int at = 6;
        if (command.length < at + 1) return error(code, INVALID_COMMAND_LENGTH);
        int titleLength = command[at] & 0xFF;
        if (command.length < at + 1 + titleLength + 1) return error(code, INVALID_COMMAND_LENGTH);
        int locationLength = command[at + 1 + titleLength] & 0xFF;
        int start = at + 1 + titleLength + 1 + locationLength;
        if (command.length < start + 6) return error(code, INVALID_COMMAND_LENGTH);
        CalendarEvent event = new CalendarEvent();
        event.title = new String(command, at + 1, titleLength, StandardCharsets.UTF_8);
        event.location = new String(command, at + 2 + titleLength, locationLength, StandardCharsets.UTF_8);
        event.startSeconds = readLe(command, start, 4);
        event.duration = (int) readLe(command, start + 4, 2);
        calendar.put(id, event);
        return ack(code);
    }

    /** Command 15: field, length, value, and for field 1 the start and end minutes. */
    private byte[] setSystemConfig(byte[] command) {
        byte code = command[0];
        if (command.length < 4 || command.length < 3 + (command[2] & 0xFF)) {
            return error(code, INVALID_COMMAND_LENGTH);
        }
        byte field = command[1];
        if (!config.containsKey(field)) return error(code, INVALID_ARGUMENTS);
        if (field == 1) {
            if (command[2] != 5 || command.length < 8) return error(code, INVALID_COMMAND_LENGTH);
            dndStart = (int) readLe(command, 4, 2);
            dndEnd = (int) readLe(command, 6, 2);
        }
        config.put(field, (int) command[3]);
        return ack(code);
    }

    private static byte[] ack(byte code) {
        return new byte[]{code};
    }

    private static byte[] message(byte code, byte[] fields) {
        return concat(new byte[]{code}, fields);
    }

    /** An error frame: the code with bit 7 set, then the error. */
    private static byte[] error(byte code, byte error) {
        return new byte[]{(byte) (0x80 | code), error};
    }

    private static byte[] le(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private static long readLe(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
