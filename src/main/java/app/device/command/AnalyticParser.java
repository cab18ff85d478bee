/*
 * Decodes a system analytic event reply (command 17) into an AnalyticsEntry. After toHex sees the
 * raw buffer, the formatted buffer yields a timestamp, event and sub-event bytes, a
 * variable-length argument block and a trailing total-length byte, all handed to setEvent. The
 * argument data is then read back from the entry's payload and, keyed by the entry's eventCode
 * string, decoded into one of several inner-class records for connection, advertising, button,
 * screen, battery or notification updates. The entry is returned in every case, and problems show
 * up only in the log.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.AnalyticsEntry;
import app.device.cmd.BaseObj;
import device.command.ByteUtils;
import device.command.PacketFormatter;

import java.util.Arrays;

/**
 * 0x11 - CMD:SysAnalyticEvent
 */
public class AnalyticParser
{
    public BaseObj parse(byte[] rawBuffer) {
        AnalyticsEntry resultObj = new AnalyticsEntry();
        resultObj.toHex(rawBuffer);

        // success, command and errorCode are read off the entry after toHex has seen the raw
        // buffer; when success is false only the error code is logged.
        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 17) {
                // Nine bytes cover the fixed head: a 4-byte timestamp from index 1, event at 5,
                // sub-event at 6, argument size at 7 and at least the trailing total-length byte
                // at 8.
                if (inBuffer.length >= 9) {
                    final long timestamp = ByteUtils.readLong(inBuffer, 1, 4);
                    final byte event = inBuffer[5];
                    final byte subEvent = inBuffer[6];
                    final byte argumentSize = inBuffer[7];
                    // argumentSize is a signed byte, so values from 0x80 up read as negative and
                    // are rejected here. The arguments run from index 8 for argumentSize bytes and
                    // the total-length byte follows them; for example, a size of 3 needs 12 bytes,
                    // takes indexes 8 to 10 as arguments and index 11 as total length.
                    if (argumentSize >= 0 && inBuffer.length >= (8 + argumentSize + 1)) {
                        final byte[] argBytes = Arrays.copyOfRange(inBuffer, 8, 8 + argumentSize);
                        final byte totalLength = inBuffer[8 + argumentSize];
                        resultObj.setEvent(timestamp, event, subEvent, argBytes, totalLength);
                        // The argument data is read back from the entry after setEvent()
                        final byte[] args = resultObj.payload;
                        // A null or empty payload skips all event decoding and is only logged.
                        if (args != null && args.length != 0) {
                            // eventCode, as left by setEvent, is matched as a four-character
                            // string; each case fills one inner-class record on the entry only
                            // when its argument array is long enough, and a short array is just
                            // logged, leaving that record unset.
                            switch(resultObj.eventCode)
                            {
                                case "0101":
                                    // State byte at 0, then a 4-byte duration from index 1, so at
                                    // least 5 bytes.
                                    if(args.length >= 5)
                                    {
                                        final byte state = args[0];
                                        final long duration = ByteUtils.readLong(args, 1, 4);
                                        AnalyticsEntry mR = resultObj;
                                        // Inner-class records are created through the entry
                                        // itself, so each one is bound to this AnalyticsEntry
                                        // instance.
                                        mR.connectUpdate = mR.new ConnectUpdate();
                                        mR.connectUpdate.state = state;
                                        mR.connectUpdate.durationSec = duration;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0102":
                                    // Max level at 0, min level at 1 and a 4-byte duration at 2 to
                                    // 5.
                                    if (args.length >= 6)
                                    {
                                        final byte maxLevel = args[0];
                                        final byte minLevel = args[1];
                                        final long duration = ByteUtils.readLong(args, 2, 4);

                                        AnalyticsEntry mR = resultObj;
                                        mR.advertiseUpdate = mR.new AdvertiseUpdate();
                                        mR.advertiseUpdate.maxLevel = maxLevel;
                                        mR.advertiseUpdate.minLevel = minLevel;
                                        mR.advertiseUpdate.durationSec = duration;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0201":
                                    // Key, press type and press count take bytes 0 to 2; the
                                    // 4-byte duration starts at index 3, giving 7 bytes.
                                    if (args.length >= 7)
                                    {
                                        final byte key = args[0];
                                        final byte type = args[1];
                                        final byte count = args[2];
                                        long duration = ByteUtils.readLong(args, 3, 4);

                                        AnalyticsEntry mR = resultObj;
                                        mR.buttonPressUpdate = mR.new ButtonPressUpdate();
                                        mR.buttonPressUpdate.key = key;
                                        mR.buttonPressUpdate.pressType = type;
                                        mR.buttonPressUpdate.pressCount = count;
                                        mR.buttonPressUpdate.durationSec = duration;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0202":
                                    // Here the duration comes first, at 0 to 3, with the reason
                                    // byte at 4.
                                    if (args.length >= 5) {
                                        final long duration = ByteUtils.readLong(args, 0, 4);
                                        final byte reason = args[4];
                                        AnalyticsEntry mR = resultObj;
                                        mR.screenOffUpdate = mR.new ScreenOffUpdate();
                                        mR.screenOffUpdate.durationSec = duration;
                                        mR.screenOffUpdate.reason = reason;
                                    } else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0203":
                                    // Same head as 0202 plus a 2-byte previous-off time at 5 and
                                    // 6, read with readInt rather than readLong.
                                    if (args.length >= 7) {
                                        final long duration = ByteUtils.readLong(args, 0, 4);
                                        final byte reason = args[4];
                                        final int lastOffDuration = ByteUtils.readInt(args, 5, 2);
                                        AnalyticsEntry mR = resultObj;
                                        mR.screenOnUpdate = mR.new ScreenOnUpdate();
                                        mR.screenOnUpdate.durationSec = duration;
                                        mR.screenOnUpdate.reason = reason;
                                        mR.screenOnUpdate.previousOffSec = lastOffDuration;
                                    } else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0301":
                                    // State, percentage and voltage are single signed bytes, so a
                                    // percentage above 127 reads as negative; the 4-byte duration
                                    // at 3 to 6 goes into seconds.
                                    if (args.length >= 7)
                                    {
                                        final byte state = args[0];
                                        final byte percentage = args[1];
                                        final byte voltage = args[2];
                                        final long duration = ByteUtils.readLong(args, 3, 4);
                                        AnalyticsEntry mR = resultObj;
                                        mR.batteryChargeUpdate = mR.new BatteryChargeUpdate();
                                        mR.batteryChargeUpdate.state = state;
                                        mR.batteryChargeUpdate.percent = percentage;
                                        mR.batteryChargeUpdate.voltage = voltage;
                                        mR.batteryChargeUpdate.seconds = duration;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0302":
                                    // Three single bytes and no duration.
                                    if (args.length >= 3)
                                    {
                                        final byte source = args[0];
                                        final byte percentage = args[1];
                                        final byte voltage = args[2];
                                        AnalyticsEntry mR = resultObj;
                                        mR.batteryProbeUpdate = mR.new BatteryProbeUpdate();
                                        mR.batteryProbeUpdate.source = source;
                                        mR.batteryProbeUpdate.percent = percentage;
                                        mR.batteryProbeUpdate.voltage = voltage;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0401":
                                    // Bytes 3 to 8, six bytes, are decoded as UTF-8 into the
                                    // label, so the label never comes from more than six bytes
                                    // even when args is longer; the third byte, read as uid, is
                                    // stored as priority.
                                    if (args.length >= 9)
                                    {
                                        final byte mode = args[0];
                                        final byte type = args[1];
                                        final byte uid = args[2];
                                        final String str = ByteUtils.decodeUtf8(Arrays.copyOfRange(args, 3, 9));
                                        AnalyticsEntry mR = resultObj;
                                        mR.ancsRecord = mR.new NotifyRecordUpdate();
                                        mR.ancsRecord.listMode = mode;
                                        mR.ancsRecord.category = type;
                                        mR.ancsRecord.priority = uid;
                                        mR.ancsRecord.label = str;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0402":
                                    // Same layout as 0401, but stored in ansRecord instead of
                                    // ancsRecord.
                                    if (args.length >= 9)
                                    {
                                        final byte mode = args[0];
                                        final byte type = args[1];
                                        final byte uid = args[2];
                                        final String str = ByteUtils.decodeUtf8(Arrays.copyOfRange(args, 3, 9));
                                        AnalyticsEntry mR = resultObj;
                                        mR.ansRecord = mR.new NotifyRecordUpdate();
                                        mR.ansRecord.listMode = mode;
                                        mR.ansRecord.category = type;
                                        mR.ansRecord.priority = uid;
                                        mR.ansRecord.label = str;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                case "0403":
                                    // A 2-byte value at indexes 0 and 1, read as id and stored as
                                    // minutes.
                                    if (args.length >= 2)
                                    {
                                        final int id = ByteUtils.readInt(args, 0, 2);
                                        AnalyticsEntry mR = resultObj;
                                        mR.calendarUpdate = mR.new NotifyCalendarUpdate();
                                        mR.calendarUpdate.minutes = id;
                                    }
                                    else {
                                        Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.InvalidLength");
                                    }
                                    break;
                                // An unknown code leaves the event records untouched and is only
                                // logged.
                                default:
                                    Log.e("CMD.Sys.Analytic", "UnknownEventCode = " + resultObj.eventCode);
                                    break;
                            }
                        } else {
                            Log.e("CMD.Sys.Analytic", "parseArgumentData.argData.(null||InvalidLength)");
                        }
                    } else {
                        // This branch covers a negative argumentSize as well as a buffer too short
                        // for the arguments plus the total-length byte; like every failure in this
                        // parser it is only logged, with no error code set on the entry.
                        LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.Analytic");
                    }
                } else {
                    LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.Analytic");
                }
            } else {
                LogHelper.appendAndLog(LogHelper.newBuilder("getObject.CodeMismatch = "), resultObj.command, "CMD.Sys.Analytic");
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Sys.Analytic");
        }
        return resultObj;
    }
}
