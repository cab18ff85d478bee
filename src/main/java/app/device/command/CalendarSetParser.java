/*
 * Decodes an agenda-sync set-status reply (command 9) into a CalendarEntry by reading a count byte
 * and then that many 4-byte ids into the entry's ids list, in order. A payload too short for the
 * head or for the declared ids sets error code 6; a different command sets -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.CalendarEntry;
import device.command.ByteUtils;
import device.command.PacketFormatter;

/**
 * 0x09 - CMD:SysAgendaSyncSetStatus
 */
public class CalendarSetParser
{
    public BaseObj parse(byte[] rawBuffer) {
        CalendarEntry resultObj = new CalendarEntry();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 9) {
                if (inBuffer.length >= 2) {
                    byte size = inBuffer[1];
                    int offset = 2;
                    // Each id takes 4 bytes after the count byte
                    if (inBuffer.length >= (2  + (size  * 4))) {
                        // A count of 3 needs 14 bytes and reads ids at indexes 2, 6 and 10. size
                        // is a signed byte, so a count from 0x80 up is negative: the length check
                        // then passes and the loop adds nothing.
                        for (int i = 0; i < size; i++) {
                            Long id = ByteUtils.readLong(inBuffer, offset, 4);
                            resultObj.ids.add(id);
                            offset += 4;
                        }
                    } else {
                        Log.e("CMD.Calendar.Set", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                        resultObj.setErrorCode((byte) 6);
                    }
                } else {
                    Log.e("CMD.Calendar.Set", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Calendar.Set", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Calendar.Set");
        }
        return resultObj;
    }
}
