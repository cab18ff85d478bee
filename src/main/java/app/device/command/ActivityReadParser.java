/*
 * Turns a received activity-read reply into an ActivityEntry. toHex is run on the raw buffer, and
 * only if the entry then reports success and command 20 is the formatted buffer read for a
 * timestamp, a step count and a state byte. A short payload gets error code 6, a different command
 * gets -1, and the entry is returned in every case.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.ActivityEntry;
import app.device.cmd.BaseObj;
import device.command.ByteUtils;
import device.command.PacketFormatter;

public class ActivityReadParser {
    public BaseObj parse(byte[] rawBuffer) {
        ActivityEntry resultObj = new ActivityEntry();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 20) {
                // Eight bytes are needed: four from index 1, two from index 5 and one at index 7;
                // index 0 is not read.
                if (inBuffer.length >= 8) {
                    int timestamp = ByteUtils.readInt(inBuffer, 1, 4);
                    int steps = ByteUtils.readInt(inBuffer, 5, 2);
                    byte caloriesState = inBuffer[7];

                    ActivityEntry queryResultActivity = resultObj;
                    queryResultActivity.timestamp = timestamp;
                    queryResultActivity.steps = steps;
                    queryResultActivity.state = caloriesState;
                } else {
                    Log.e("CMD.Activity.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Activity.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Activity.Read");
        }
        return resultObj;
    }
}
