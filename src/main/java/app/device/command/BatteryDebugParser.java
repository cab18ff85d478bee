/*
 * Decodes a battery debug reply (command 114) into a BatteryInfo, filling the same status and
 * level as the plain battery query plus an algorithm byte and a 2-byte raw value. Length and
 * command problems set error codes 6 and -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import device.command.ByteUtils;
import device.command.PacketFormatter;

/**
 * 0x72 - CMD:SysBatteryQueryDebug
 */
public class BatteryDebugParser
{
    public BaseObj parse(byte[] rawBuffer) {
        BatteryInfo resultObj = new BatteryInfo();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 114) {
                // Six bytes: index 1 goes to setStatus, index 2 to setLevel, index 3 to algorithm
                // and a 2-byte value from index 4 to rawValue.
                if (inBuffer.length >= 6) {
                    // Assigning a byte to an int keeps its sign, so 0xC8 arrives as -56 rather
                    // than 200.
                    int battery = inBuffer[1];
                    int volt = inBuffer[2];
                    byte algorithm = inBuffer[3];
                    int debugValue = ByteUtils.readInt(inBuffer, 4, 2);

                    resultObj.setStatus(battery);
                    resultObj.setLevel(volt);
                    resultObj.algorithm = algorithm;
                    resultObj.rawValue = debugValue;
                } else {
                    Log.e("CMD.BatteryDebug.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.BatteryDebug.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.BatteryDebug.Read");
        }
        return resultObj;
    }
}
