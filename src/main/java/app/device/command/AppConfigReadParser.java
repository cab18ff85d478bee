/*
 * Reads an app-config reply (command 5) into an AppConfigEntry, passing two bytes to
 * setIndexSwitch; a short payload sets error code 6, a different command sets -1, and an entry
 * that reports failure only has its error code logged.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.AppConfigEntry;
import app.device.cmd.BaseObj;
import device.command.PacketFormatter;

/**
 * 0x05 - CMD:SysAppConfig (Read)
 */
public class AppConfigReadParser
{
    public BaseObj parse(byte rawBuffer[]) {
        AppConfigEntry resultObj = new AppConfigEntry();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 5) {
                // Needs index 1 for the config byte and index 2 for the range byte; index 0 is not
                // read, and extra bytes are ignored.
                if (inBuffer.length >= 3) {
                    byte config = inBuffer[1];
                    byte range = inBuffer[2];

                    resultObj.setIndexSwitch(config, range);
                } else {
                    Log.e("CMD.AppConfig.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.AppConfig.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.AppConfig.Read");
        }
        return resultObj;
    }
}
