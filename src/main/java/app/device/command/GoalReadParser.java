/*
 * Decodes a fitness-goal reply (command 19) into a GoalEntry through one setGoal call; a short
 * payload sets error code 6 and a different command sets -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.GoalEntry;
import device.command.ByteUtils;
import device.command.PacketFormatter;

/**
 * 0x13 - CMD:SysFitnessGoal
 */
public class GoalReadParser
{
    public BaseObj parse(byte[] rawBuffer) {
        GoalEntry resultObj = new GoalEntry();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 19) {
                // Ten bytes: a 4-byte time goal from index 1, the sleep-mode flag byte at 5 and a
                // 4-byte sleep goal from 6 to 9; index 0 is not read.
                if (inBuffer.length >= 10) {
                    int timeGoal = ByteUtils.readInt(inBuffer, 1, 4);
                    byte isSleepModeGoal = inBuffer[5];
                    int sleepGoal = ByteUtils.readInt(inBuffer, 6, 4);

                    // All three values are set in one call, so this parser never leaves a partly
                    // set goal.
                    resultObj.setGoal(timeGoal, isSleepModeGoal, sleepGoal);
                } else {
                    Log.e("CMD.Goal.Read", LogHelper.newBuilder("getObject.InvalidLength = ").append(inBuffer.length).toString());
                    resultObj.setErrorCode((byte) 6);
                }
            } else {
                Log.e("CMD.Goal.Read", LogHelper.newBuilder("getObject.CodeMismatch = ").append(resultObj.command).toString());
                resultObj.setErrorCode((byte) -1);
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Goal.Read");
        }
        return resultObj;
    }
}
