/*
 * Decodes a system status reply (command 1) into a SysStatus whose statusBits field holds a 2-byte
 * value from indexes 1 and 2 of the formatted buffer. A buffer under 3 bytes sets error code 6, a
 * different command sets -1, and an entry that reports failure only has its error code logged.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.SysStatus;
import device.command.ByteUtils;
import device.command.PacketFormatter;

/**
 * 0x01 - CMD:SysStatus
 */
public class StatusReadParser
{
    public BaseObj parse(byte[] rawBuffer) {
        SysStatus resultObj = new SysStatus();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 1) {
                // Bytes past index 2 are ignored.
                if (inBuffer.length >= 3) {
                    int statusBit = ByteUtils.readInt(inBuffer, 1, 2);
                    resultObj.statusBits = statusBit;
                } else {
                    Log.e("CMD.Sys.Status.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Sys.Status.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Sys.Status.Read");
        }
        return resultObj;
    }
}
