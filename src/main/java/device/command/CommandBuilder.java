/*
 * Turns a command code plus an optional parameter object into framed bytes for the device.
 * createCommand picks a payload layout by code: in the layouts built here the code is the first
 * byte, followed by fields packed with the little-endian ByteUtils helpers, and the payload is
 * then split into indexed packets by PacketFormatter.instance.formatToSend. Codes 6 and 8 are
 * handed to separate writer classes instead. A missing or wrong-class parameter object, a code
 * that builds nothing, an unknown code or a thrown exception all give null.
 */
package device.command;

import android.util.Log;

import app.device.cmd.AppConfigEntry;
import app.device.cmd.BaseObj;
import app.device.cmd.DfuSwitch;
import app.device.cmd.GoalEntry;
import app.device.cmd.Ping;
import app.device.cmd.ProdTest;
import app.device.cmd.SysAttribute;
import app.device.cmd.SysConfig;
import app.device.cmd.SystemTrigger;
import app.device.cmd.TimeConfig;
import app.device.command.CalendarCommandWriter;
import app.device.command.WorldClockCommandWriter;

import java.util.Arrays;

public class CommandBuilder implements CommandFactory {
    /**
     * Replaced with a fresh, empty CommandCache each time the constructor runs, so creating
     * another CommandBuilder drops whatever the shared cache held.
     */
    public static CommandCache commandCache;
    /**
     * Shared builder, created once in the static block when the class loads.
     */
    public static CommandBuilder instance;

    static {
        CommandBuilder commandBuilder = new CommandBuilder();
        instance = commandBuilder;
    }

    public CommandBuilder() {
        commandCache = new CommandCache();
    }

    /**
     * Codes 1, 2, 7, 9, 14, 17, 19, 20, 35, 113 and 114 send only the code byte and ignore
     * commandObject; every other handled code needs a parameter object of one exact class.
     */
    public byte[] createCommand(byte commandCode, BaseObj commandObject) {
        byte[] data = null;
        try {
            switch (commandCode) {
                // Code-only command: the payload is the single code byte, which fits in one
                // packet, so framing turns {0x01} into {0x80, 0x01}.
                case 1:
                    byte[] data2 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data2);
                    break;
                case 2:
                    byte[] data3 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data3);
                    break;
                case 3:
                    // The exact-class comparison rejects null and also any subclass of TimeConfig;
                    // the break leaves data null. The same check guards each code below that takes
                    // a parameter object.
                    if (commandObject == null || commandObject.getClass() != TimeConfig.class) {
                        Log.e("CMD.TimeConfig.Set", "createCommand.InvalidCommandObject");
                        break;
                    }
                    TimeConfig tc = (TimeConfig) commandObject;
                    byte[] data4 = new byte[1];
                    data4[0] = commandCode;
                    byte[] epoch = ByteUtils.longToBytes(tc.epochSeconds);
                    // Only the low four of the eight little-endian bytes are kept, so epochSeconds
                    // 0x01020304 is sent as 04 03 02 01.
                    data4 = ByteUtils.concat(data4, Arrays.copyOfRange(epoch, 0, 4));
                    // zoneOffset is narrowed to one byte and appended, giving a six-byte payload:
                    // code, four epoch bytes, offset.
                    byte[] data5 = ByteUtils.concat(data4, new byte[]{((byte) tc.zoneOffset)});
                    data = PacketFormatter.instance.formatToSend(data5);
                    break;
                case 4:
                    if (commandObject == null || commandObject.getClass() != AppConfigEntry.class) {
                        Log.e("CMD.AppConfig.Set", "createCommand.InvalidCommandObject");
                        break;
                    }
                    AppConfigEntry ace = (AppConfigEntry) commandObject;
                    // Three-byte payload: code, entry index, enabled flag.
                    byte[] data6 = {commandCode, ace.index, ace.enabled};
                    data = PacketFormatter.instance.formatToSend(data6);
                    break;
                case 5:
                    if (commandObject == null || commandObject.getClass() != AppConfigEntry.class) {
                        Log.e("CMD.AppConfig.Read", "createCommand.InvalidCommandObject");
                        break;
                    }
                    AppConfigEntry ace2 = (AppConfigEntry) commandObject;
                    // Reading an entry sends only its index; the enabled flag is not sent.
                    byte[] data7 = {commandCode, ace2.index};
                    data = PacketFormatter.instance.formatToSend(data7);
                    break;
                case 6:
                    // The writer's result is returned as is, with no formatToSend call here, and
                    // commandObject is passed on without a class check.
                    data = new WorldClockCommandWriter().createCommand(commandObject);
                    break;
                case 7:
                    byte[] data8 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data8);
                    break;
                case 8:
                    // Same handling as code 6: the calendar writer's output is returned unchanged.
                    data = new CalendarCommandWriter().createCommand(commandObject);
                    break;
                case 9:
                    byte[] data9 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data9);
                    break;
                // data stays null for this group, so the caller gets null just as for an invalid
                // object, but without a log line.
                case 10:
                case 11:
                case 12:
                case 13:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    // these codes build no command
                    break;
                case 14:
                    byte[] data10 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data10);
                    break;
                case 15:
                    if (commandObject == null || commandObject.getClass() != SysConfig.class) {
                        Log.e("CMD.Sys.Config.Set", "createCommand.InvalidCommandObject");
                        break;
                    }
                    SysConfig sc = (SysConfig) commandObject;
                    // Fixed four-byte header: code, field, length, fieldValue.
                    byte[] data11 = new byte[4];
                    data11[0] = commandCode;
                    data11[1] = sc.field;
                    data11[2] = sc.length;
                    data11[3] = sc.fieldValue;
                    // Only field 1 carries two extra 16-bit values, startTime then endTime, each
                    // low byte first; startTime 0x0516 adds 16 05, and the payload grows to eight
                    // bytes.
                    if (sc.field == 1) {
                        byte[] data12 = ByteUtils.concat(data11, ByteUtils.intToBytes(sc.startTime, 2));
                        data = PacketFormatter.instance.formatToSend(ByteUtils.concat(data12, ByteUtils.intToBytes(sc.endTime, 2)));
                        break;
                    } else {
                        data = PacketFormatter.instance.formatToSend(data11);
                        break;
                    }
                case 16:
                    if (commandObject == null || commandObject.getClass() != SysConfig.class) {
                        Log.e("CMD.Sys.Config.Read", "createCommand.InvalidCommandObject");
                        break;
                    }
                    SysConfig sc2 = (SysConfig) commandObject;
                    // Reading a setting sends only its field selector.
                    byte[] data13 = {commandCode, sc2.field};
                    data = PacketFormatter.instance.formatToSend(data13);
                    break;
                case 17:
                    byte[] data14 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data14);
                    break;
                case 18:
                    if (commandObject == null || commandObject.getClass() != GoalEntry.class) {
                        Log.e("CMD.Goal.Set", "createCommand.InvalidCommandObject");
                        break;
                    }
                    GoalEntry ge = (GoalEntry) commandObject;
                    byte[] data15 = new byte[1];
                    data15[0] = commandCode;
                    byte[] target = ByteUtils.longToBytes(ge.target);
                    // As in the time command: the low four bytes of target, little-endian, then
                    // the one-byte period, six bytes in all.
                    byte[] data16 = ByteUtils.concat(data15, Arrays.copyOfRange(target, 0, 4));
                    byte[] data17 = ByteUtils.concat(data16, new byte[]{ge.period});
                    data = PacketFormatter.instance.formatToSend(data17);
                    break;
                case 19:
                    byte[] data18 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data18);
                    break;
                case 20:
                    byte[] data19 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data19);
                    break;
                case 21:
                    // Comparing Class objects with equals acts like the identity checks elsewhere:
                    // only an exact SysAttribute passes.
                    if (commandObject == null || !commandObject.getClass().equals(SysAttribute.class)) {
                        Log.e("CMD.Sys.Attribute.Read", "createCommand.InvalidCommandObject");
                        break;
                    }
                    SysAttribute sa = (SysAttribute) commandObject;
                    byte[] data20 = {commandCode, sa.attribute};
                    data = PacketFormatter.instance.formatToSend(data20);
                    break;
                case 22:
                    if (commandObject == null || !commandObject.getClass().equals(SysAttribute.class)) {
                        Log.e("CMD.Sys.Attribute.Write", "createCommand.InvalidCommandObject");
                        break;
                    }
                    SysAttribute sa2 = (SysAttribute) commandObject;
                    byte[] data21 = new byte[3];
                    data21[0] = commandCode;
                    data21[1] = sa2.attribute;
                    // The length byte is value.length narrowed to a byte, followed by the value
                    // itself; a null value throws here, the exception is caught below, and the
                    // result is null.
                    data21[2] = (byte) sa2.value.length;
                    byte[] data22 = ByteUtils.concat(data21, sa2.value);
                    data = PacketFormatter.instance.formatToSend(data22);
                    break;
                case 33:
                    if (commandObject == null || commandObject.getClass() != SystemTrigger.class) {
                        Log.e("CMD.Sys.Trigger", "createCommand.InvalidCommandObject");
                        break;
                    }
                    SystemTrigger st = (SystemTrigger) commandObject;
                    // Payload is five bytes: code, two code bytes, two label bytes. Each hex
                    // string is tested for odd length before hexToBytes, because hexToBytes reads
                    // characters in pairs and would index past the end of an odd-length string.
                    byte[] data23 = new byte[]{commandCode};
                    // A valid code or label is 4 hex digits, as "1A2B" giving 1A 2B; anything else
                    // is replaced by two zero bytes.
                    byte[] code16 = (st.code != null && st.code.replace(" ", "").length() % 2 != 0) ? null : ByteUtils.hexToBytes(st.code);
                    if (code16 == null || code16.length != 2) {
                        code16 = new byte[2];
                    }
                    byte[] data24 = ByteUtils.concat(data23, code16);
                    // The label gets the same odd-length test and two-zero-byte fallback as the
                    // code.
                    byte[] label16 = (st.label != null && st.label.replace(" ", "").length() % 2 != 0) ? null : ByteUtils.hexToBytes(st.label);
                    if (label16 == null || label16.length != 2) {
                        label16 = new byte[2];
                    }
                    byte[] data25 = ByteUtils.concat(data24, label16);
                    data = PacketFormatter.instance.formatToSend(data25);
                    break;
                case 34:
                    if (commandObject == null || commandObject.getClass() != Ping.class) {
                        Log.e("CMD.Sys.SetPing", "createCommand.InvalidCommandObject");
                        break;
                    }
                    Ping p = (Ping) commandObject;
                    // Two-byte payload: code and one frequency byte.
                    byte[] data26 = {commandCode, p.frequency};
                    data = PacketFormatter.instance.formatToSend(data26);
                    break;
                case 35:
                    byte[] data27 = {commandCode};
                    data = PacketFormatter.instance.formatToSend(data27);
                    break;
                // default comes before case 126 in the source, but switch matching ignores order,
                // so 126 never gets here; any other unlisted code lands here and is matched
                // against 112-114.
                default:
                    switch (commandCode) {
                        case 112:
                            if (commandObject == null || commandObject.getClass() != DfuSwitch.class) {
                                Log.e("CMD.Sys.SwitchDfu", "createCommand.InvalidCommandObject");
                                break;
                            }
                            DfuSwitch switchDfu = (DfuSwitch) commandObject;
                            byte[] data28 = new byte[]{commandCode};
                            // Payload is the code, the class-wide static preamble, then the
                            // instance's mode byte; the preamble is the same for every DfuSwitch
                            // instance.
                            byte[] data29 = ByteUtils.concat(data28, DfuSwitch.preamble);
                            byte[] data30 = ByteUtils.concat(data29, new byte[]{switchDfu.mode});
                            data = PacketFormatter.instance.formatToSend(data30);
                            break;
                        case 113:
                            byte[] data31 = new byte[]{commandCode};
                            data = PacketFormatter.instance.formatToSend(data31);
                            break;
                        case 114:
                            byte[] data32 = {commandCode};
                            data = PacketFormatter.instance.formatToSend(data32);
                            break;
                        default:
                            // The code is logged as a signed int, so a byte of 0x90 prints as
                            // -112.
                            Log.e("CMD.Builder.Base", "UnknownCommand = " + ((int) commandCode));
                            break;
                    }
                    break;
                case 126:
                    if (commandObject == null || !commandObject.getClass().equals(ProdTest.class)) {
                        Log.e("CMD.Sys.ProdTest", "createCommand.InvalidCommandObject");
                        break;
                    }
                    ProdTest pt = (ProdTest) commandObject;
                    byte[] data33 = {commandCode, pt.mode};
                    data = PacketFormatter.instance.formatToSend(data33);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String.format("CommandCode:%d, CommandName:%s, CommandObject:%s, Data:%s", Byte.valueOf(commandCode), BaseObj.commandName(commandCode), commandObject == null ? "null" : commandObject.toString(), ByteUtils.toHex(data));
        return data;
    }
}
