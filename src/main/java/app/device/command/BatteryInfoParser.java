/*
 * Decodes a battery query reply (command 14) into a BatteryInfo with two single-byte values; a
 * short payload sets error code 6 and a different command sets -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import device.command.PacketFormatter;

/**
 * 0x0E - CMD:SysBatteryQuery
 */
public class BatteryInfoParser
{
    public BaseObj parse(byte[] rawBuffer) {
        BatteryInfo resultObj = new BatteryInfo();
        resultObj.toHex(rawBuffer);

        // When the entry reports failure its error code is only logged and no field is filled.
        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 14) {
                // Index 1 goes to setStatus and index 2 to setLevel; both are widened from signed
                // bytes, so 0xC8 becomes -56.
                if (inBuffer.length >= 3) {
                    int battery = inBuffer[1];
                    int volt = inBuffer[2];

                    resultObj.setStatus(battery);
                    resultObj.setLevel(volt);
                } else {
                    Log.e("CMD.BatteryInfo.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.BatteryInfo.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.BatteryInfo.Read");
        }
        return resultObj;
    }
}
