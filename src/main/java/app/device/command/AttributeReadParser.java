/*
 * Decodes an attribute reply (command 21) into a SysAttribute holding a type byte and a
 * length-prefixed content array. After toHex sees the raw buffer, the formatted buffer is checked
 * in two steps, first for the 3-byte head and then for the declared content, and either shortfall
 * sets error code 6; a different command sets -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.SysAttribute;
import device.command.PacketFormatter;

import java.util.Arrays;

/**
 * 0x15 - CMD:SysProfileQueryStatus
 */
public class AttributeReadParser
{
    public BaseObj parse(byte[] rawBuffer) {
        SysAttribute resultObj = new SysAttribute();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 21) {
                if (inBuffer.length >= 3) {
                    byte attrType = inBuffer[1];
                    byte attrLength = inBuffer[2];
                    // attrLength is a signed byte, so 0x80 and above read negative and are
                    // rejected; a length of 4 needs 7 bytes and copies indexes 3 to 6, and extra
                    // trailing bytes are ignored.
                    if (attrLength >= 0 && inBuffer.length >= (3 + attrLength)) {
                        byte[] attrContent = Arrays.copyOfRange(inBuffer, 3, 3 + attrLength);
                        resultObj.setAttribute(attrType, attrContent);
                    } else {
                        Log.e("CMD.Sys.Attribute.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                        resultObj.setErrorCode((byte) 6);
                    }
                } else {
                    Log.e("CMD.Sys.Attribute.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Sys.Attribute.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Sys.Attribute.Read");
        }
        return resultObj;
    }
}
