/*
 * Checks the command codec both ways: commands built by CommandBuilder, packets cut by
 * ChunkSplitter, and replies read by the parsers and BaseObj. Expected frames are written out byte
 * by byte with the bytes helper, so each test compares exact wire contents. The packet test strips
 * each packet's one-byte header and joins the rest to compare the whole payload, while the parser
 * tests feed frames that already include their headers.
 */
package device.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import app.device.cmd.CalendarEntry;
import app.device.cmd.GoalEntry;
import app.device.cmd.SysAttribute;
import app.device.cmd.SystemTrigger;
import app.device.command.AttributeReadParser;
import app.device.command.BatteryInfoParser;
import app.device.command.CalendarSetParser;
import app.device.command.GoalReadParser;
import app.util.chunk.ChunkSplitter;

/** The command codec: commands built and cut into packets, replies parsed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandCodecTest {

    /**
     * Narrows each int to a byte, so values up to 0xFF can be written as unsigned; for example,
     * 0xF1 becomes (byte) -15.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void aCalendarEntryIsCutIntoTwentyBytePacketsWithHeaders() {
        CalendarEntry entry = new CalendarEntry(0x01020304L, (byte) 1, "Board meeting", "Room 4.12, North wing",
                1_700_000_000_000L, 30);
        // Command 8 is built from the entry and cut into packets.
        List<byte[]> packets = new ArrayList<>(ChunkSplitter.split(CommandBuilder.instance.createCommand((byte) 8, entry)));

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            boolean last = i == packets.size() - 1;
            // Every packet except the last is exactly 20 bytes.
            assertTrue(last ? packet.length <= 20 : packet.length == 20);
            // The header byte is the packet's index, with 0x80 added on the last packet, which
            // here gives 0x00, 0x01 and 0x82.
            assertEquals(i | (last ? 0x80 : 0), packet[0] & 0xFF);
            payload.write(packet, 1, packet.length - 1);
        }
        // The payload is 7 + 13 + 1 + 21 + 6 = 48 bytes. At 19 payload bytes per packet that
        // splits into 19, 19 and 10, so three packets.
        assertEquals(3, packets.size());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The command 8 comes first, then the id 0x01020304 low byte first as 4, 3, 2, 1, the
        // entry's byte 1, and 13, the title's length.
        expected.write(bytes(8, 4, 3, 2, 1, 1, 13), 0, 7);
        expected.write("Board meeting".getBytes(), 0, 13);
        // Each string follows its byte length, so the location's length is 21.
        expected.write(21);
        expected.write("Room 4.12, North wing".getBytes(), 0, 21);
        // The last six bytes come from the start time and the 30 given to the entry.
        expected.write(bytes(0x00, 0xF1, 0x53, 0x65, 30, 0), 0, 6);
        assertArrayEquals(expected.toByteArray(), payload.toByteArray());
    }

    @Test
    public void anInvalidTriggerCodeIsSentAsTwoZeroBytes() {
        SystemTrigger trigger = new SystemTrigger();
        trigger.code = "AB";
        trigger.label = "0A0B";
        // The frame is header 0x80 (one packet, the last), command 33, the code "AB" as 0, 0, and
        // the label "0A0B" as the bytes 0x0A and 0x0B.
        assertArrayEquals(bytes(0x80, 33, 0, 0, 0x0A, 0x0B), CommandBuilder.instance.createCommand((byte) 33, trigger));
    }

    @Test
    public void repliesAreParsedFromTheirPackets() {
        // After the header and command 19, the target 0x40, 0x1F, 0, 0 is read low byte first as
        // 0x1F40 = 8000. One byte follows, then 0xE8, 3, 0, 0, which reads as 1000.
        GoalEntry goal = (GoalEntry) new GoalReadParser().parse(bytes(0x80, 19, 0x40, 0x1F, 0, 0, 0, 0xE8, 3, 0, 0));
        assertTrue(goal.success);
        assertEquals(8000, goal.target);
        assertEquals(1000, goal.value);

        SysAttribute attribute = (SysAttribute) new AttributeReadParser().parse(bytes(0x80, 21, 3, 3, '1', '.', '4'));
        assertEquals(3, attribute.attribute);
        assertEquals("1.4", attribute.valueText());

        // Two packets as the controller joins them: the second packet's header byte stays in.
        byte[] first = bytes(0x00, 9, 5, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5);
        byte[] joined = Arrays.copyOf(first, 24);
        System.arraycopy(bytes(0x81, 0, 0, 0), 0, joined, 20, 4);
        // The count 5 sits at offset 2, and ids are four bytes each, low byte first. Id 5 takes
        // its low byte from offset 19 and its other three from the zeros after the 0x81 at offset
        // 20, which the parser must skip.
        CalendarEntry list = (CalendarEntry) new CalendarSetParser().parse(joined);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), list.ids);
    }

    @Test
    public void anErrorFrameCarriesTheWatchsErrorCode() {
        // The high bit of the command byte 0x80|14 is the error flag. The parser reports command
        // 14, and the next byte, 5, as the error code.
        BatteryInfo battery = (BatteryInfo) new BatteryInfoParser().parse(bytes(0x80, 0x80 | 14, 5));
        assertFalse(battery.success);
        assertEquals(14, battery.command);
        assertEquals(5, battery.errorCode);

        // A frame cut short after the error flag still reads as an error, of unspecified cause.
        BaseObj cut = new BaseObj(bytes(0x80, 0x80 | 14));
        assertFalse(cut.success);
        // -1 stands where the error byte is missing.
        assertEquals(-1, cut.errorCode);
    }
}
