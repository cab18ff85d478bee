/*
 * Turns a received world-clock packet into a WorldClockList and always returns that object. When
 * toHex reports success and the command is 0x07, the unwrapped payload holds an unsigned city
 * count at index 1. For each city, a signed offset byte in 900-second steps follows, then a
 * length-prefixed label decoded by ByteUtils.decodeUtf8. Cities decoded before a length error are
 * still handed to populate, along with error code 6. Any other command sets error -1.
 */
package app.device.command;

import android.util.Log;

import app.util.LogHelper;
import app.device.cmd.BaseObj;
import app.device.cmd.WorldClockList;
import device.command.ByteUtils;
import device.command.PacketFormatter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * WorldClockReader provides methods for deserialize the read world clock response to WorldClockList and
 * return an BaseObj instance as Java Object.
 * /// RX
 */
public class WorldClockReader {

    public BaseObj readMessage(byte[] values) {

        WorldClockList obj = new WorldClockList();
        obj.toHex(values);

        if (obj.success){
            byte[] arr = PacketFormatter.instance.formatFromReceive(values);
            if(obj.command == (byte)0x07)
            {
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> offsets = new ArrayList<>();

                if (arr.length >= 2) {
                    int count = arr[1] & 0xFF;

                    // Each city needs at least its offset and length bytes, so a payload shorter
                    // than 2 + 2 × count is rejected before parsing; three cities need at least
                    // eight bytes.
                    if (arr.length >= 2 + count * 2) {

                        int location = 2;
                        for (int i = 0; i < count; ++i) {
                            // Labels make entries longer than two bytes, so the room for the next
                            // offset and length byte is checked again for each city.
                            if (arr.length < location + 2) {
                                Log.e("CMD.WorldClock.Read", LogHelper.begin("getObject.InvalidLength = ").append(arr.length).toString());
                                obj.setErrorCode((byte) 6);
                                break;
                            }
                            //Get the City info
                            Integer offset = Integer.valueOf(arr[location++] * 900);
                            // The offset byte read just before is signed, so 0xEC gives -20 × 900
                            // = -18000 seconds, the inverse of the writer's division.
                            int length = arr[location++] & 0xFF;
                            if (arr.length >= location + length) {
                                byte[] data =  Arrays.copyOfRange(arr, location, location + length);

                                location += length;

                                // Offset and label are added together, so both lists always have
                                // the same length.
                                offsets.add(offset);
                                labels.add(ByteUtils.decodeUtf8(data));
                            }
                            else{
                                Log.e("CMD.WorldClock.Read", LogHelper.begin("getObject.InvalidLength = ").append(arr.length).toString());
                                obj.setErrorCode((byte) 6);
                                break;
                            }
                        }
                    } else {
                        Log.e("CMD.WorldClock.Read", LogHelper.begin("getObject.InvalidLength = ").append(arr.length).toString());
                        obj.setErrorCode((byte) 6);
                    }
                }
                else{
                    Log.e("CMD.WorldClock.Read", LogHelper.begin("getObject.InvalidLength = ").append(arr.length).toString());
                    obj.setErrorCode((byte) 6);
                }


                // populate also runs after a length error, with only the complete cities: three
                // announced cities whose second label is cut short yield one city and error 6.
                obj.populate(labels, offsets);
            }
            else{
                Log.e("CMD.WorldClock.Read", LogHelper.begin("getObject.CodeMismatch = ").append(obj.command).toString());
                obj.setErrorCode((byte) -1);
            }
        }
        else {
            LogHelper.logWithCode(LogHelper.begin("getObject.ErrorCode = "), obj.errorCode, "CMD.WorldClock.Read");
        }

        return obj;
    }
}
