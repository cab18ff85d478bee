/*
 * Decodes a system config reply (command 16) into a SysConfig: a field byte and a value byte go to
 * setField, and field 1 also carries a 2-byte start time and end time. Length is checked in
 * stages, and afterwards the declared length byte is compared with the entry's own length, with a
 * mismatch setting error code 6 even after a successful read; a different command sets -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.SysConfig;
import device.command.ByteUtils;
import device.command.PacketFormatter;

/**
 * 0x10 - CMD:SysConfig
 */
public class ConfigReadParser
{
    public BaseObj parse(byte[] rawBuffer) {
        SysConfig resultObj = new SysConfig();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 16) {
                if (inBuffer.length >= 3) {
                    byte field = inBuffer[1];
                    byte length = inBuffer[2];
                    // At least 4 bytes are needed for the value at index 3; a declared length of 5
                    // raises that to 8, and a negative length still needs only 4.
                    if (inBuffer.length >= Math.max(4, 3 + length)) {
                        byte value = inBuffer[3];
                        resultObj.setField(field, value);
                        // Field 1 is tested on the entry after setField, reading start time from
                        // indexes 4 and 5 and end time from 6 and 7.
                        if (resultObj.field == 1) {
                            if (inBuffer.length >= 8) {
                                int startTime = ByteUtils.readInt(inBuffer, 4, 2);
                                int endTime = ByteUtils.readInt(inBuffer, 6, 2);
                                resultObj.startTime = startTime;
                                resultObj.endTime = endTime;
                            } else {
                                Log.e("CMD.Sys.Config.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                                resultObj.setErrorCode((byte) 6);
                            }
                        }
                    } else {
                        Log.e("CMD.Sys.Config.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                        resultObj.setErrorCode((byte) 6);
                    }
                    // This comparison runs whether or not setField was reached.
                    if (length != resultObj.length) {
                        // The formatted message is built but never logged
                        String.format(".LengthMismatch: %d != %d", length, resultObj.length);
                        resultObj.setErrorCode((byte) 6);
                    }
                } else {
                    Log.e("CMD.Sys.Config.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Sys.Config.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Sys.Config.Read");
        }
        return resultObj;
    }
}
