/*
 * Turns a received system-event packet into a SysEvent, which is returned in every case and never
 * null. toHex is handed the raw bytes first, and the reader then relies on the success, command
 * and errorCode fields it leaves behind. For a successful frame with command 0x02, the unwrapped
 * payload's second byte is stored as eventCode when it lies in 0..8. A payload shorter than two
 * bytes sets error 6, and any other command sets error -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.SysEvent;
import device.command.PacketFormatter;

/**
 * SystemEventReader provides methods for deserialize the read system event response to SysEvent
 * and return an BaseObj instance as Java Object.
 * /// RX
 */
public class SystemEventReader {

    public BaseObj readMessage(byte[] values) {

        SysEvent sysEvent = new SysEvent();
        sysEvent.toHex(values);

        if (sysEvent.success){
            byte[] arr = PacketFormatter.instance.formatFromReceive(values);

            if(sysEvent.command == (byte)0x02)
            {
                if (arr.length >= 2) {
                    byte eventCode = arr[1];
                    // only event codes 0..8 are accepted
                    switch (eventCode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            sysEvent.eventCode = eventCode;
                            break;
                        // An out-of-range code is only logged: no error code is set, and eventCode
                        // keeps the value SysEvent starts with.
                        default:
                            Log.e("CMD.Obj.Sys.Event", "SystemEvent.setEventCode.Invalid");
                            break;
                    }
                }
                else{
                    Log.e("CMD.Sys.Event", LogHelper.begin("getObject.InvalidLength = ").append(arr.length).toString());
                    sysEvent.setErrorCode((byte) 6);
                }
            }
            else{
                Log.e("CMD.Sys.Event", LogHelper.begin("getObject.CodeMismatch = ").append(sysEvent.command).toString());
                sysEvent.setErrorCode((byte) -1);
            }

        }
        else {
            // A frame that toHex marked as failed is logged with its code and returned without its
            // payload being parsed.
            LogHelper.logWithCode(LogHelper.begin("getObject.ErrorCode = "), sysEvent.errorCode, "CMD.Sys.Event");
        }

        return sysEvent;
    }
}
