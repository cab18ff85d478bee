/*
 * Decodes a production-test reply (command 126) into a ProdTest whose layout depends on the mode
 * byte at index 1. Modes 1, 2, 3, 6 and 7 carry one result byte, mode 4 fills the sensor
 * sub-record and mode 5 the battery sub-record, while any other mode is only logged. Unlike most
 * of the sibling parsers, no path here sets an error code: length, mode and command problems are
 * only logged, and the entry is returned with whatever fields were set.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.ProdTest;
import device.command.ByteUtils;
import device.command.PacketFormatter;

public class ProdTestParser {
    public BaseObj parse(byte[] rawBuffer) {
        ProdTest resultObj = new ProdTest();
        resultObj.toHex(rawBuffer);

        if (resultObj.success) {
            byte[] inBuffer = PacketFormatter.instance.formatFromReceive(rawBuffer);
            if (resultObj.command == 126) {
                if (inBuffer.length >= 2) {
                    byte mode = inBuffer[1];
                    switch (mode) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            // These five modes share a 3-byte form with the result at index 2; a
                            // buffer of exactly 2 bytes leaves mode and result unset.
                            if (inBuffer.length >= 3) {
                                byte result = inBuffer[2];

                                ProdTest metTestResult = resultObj;
                                metTestResult.mode = mode;
                                metTestResult.result = result;
                            } else {
                                LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.ProdTest");
                            }
                            break;
                        case 4:
                            // Sensor type, channel and result take indexes 2 to 4 and a 2-byte
                            // step count follows at 5 and 6, so 7 bytes are needed.
                            if (inBuffer.length >= 7) {
                                byte type = inBuffer[2];
                                byte channel = inBuffer[3];
                                byte sensorResult = inBuffer[4];
                                int accelStep = ByteUtils.readInt(inBuffer, 5, 2);

                                ProdTest metTestResult = resultObj;
                                metTestResult.mode = mode;
                                // The top-level result is set to 0 here and in mode 5; for these
                                // modes the outcome is carried in the sub-record.
                                metTestResult.result = 0;
                                metTestResult.sensor.type = type;
                                metTestResult.sensor.channel = channel;
                                metTestResult.sensor.result = sensorResult;
                                metTestResult.sensor.accelStep = accelStep;
                            } else {
                                LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.ProdTest");
                            }
                            break;
                        case 5:
                            // A 2-byte analog reading from index 2, then level at 4 and status at
                            // 5.
                            if (inBuffer.length >= 6) {
                                int analog = ByteUtils.readInt(inBuffer, 2, 2);
                                byte level = inBuffer[4];
                                byte status = inBuffer[5];

                                ProdTest metTestResult = resultObj;
                                metTestResult.mode = mode;
                                metTestResult.result = 0;
                                metTestResult.battery.analog = analog;
                                metTestResult.battery.level = level;
                                metTestResult.battery.status = status;
                            } else {
                                LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.ProdTest");
                            }
                            break;
                        // An unrecognized mode leaves mode itself unset on the entry.
                        default:
                            Log.e("CMD.Sys.ProdTest", "getObject.InvalidMode = " + mode);
                            break;
                    }
                } else {
                    LogHelper.appendAndLog(LogHelper.newBuilder("getObject.InvalidLength = "), inBuffer.length, "CMD.Sys.ProdTest");
                }
            } else {
                LogHelper.appendAndLog(LogHelper.newBuilder("getObject.CodeMismatch = "), resultObj.command, "CMD.Sys.ProdTest");
            }
        } else {
            LogHelper.appendAndLog(LogHelper.newBuilder("getObject.ErrorCode = "), resultObj.errorCode, "CMD.Sys.ProdTest");
        }
        return resultObj;
    }
}
