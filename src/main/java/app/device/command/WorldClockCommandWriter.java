/*
 * Serializes a WorldClockList into one framed packet: 0x06, a city count byte, then for each city
 * an offset byte and a length-prefixed label, all wrapped by PacketFormatter.formatToSend.
 */
package app.device.command;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.WorldClockList;
import device.command.ByteUtils;
import device.command.PacketFormatter;

import java.util.List;

/**
 * WorldClockCommandWriter provides methods for serialize the WorldClockList to byte array.
 */
public class WorldClockCommandWriter {

    public byte[] createCommand(BaseObj obj) {
        byte[] data = null;

        if(obj != null && obj.getClass() == WorldClockList.class)
        {
            WorldClockList worldClockList = (WorldClockList)obj;

            List<Integer> offsets = worldClockList.offsets;
            List<String> labels = worldClockList.labels;
            // The count comes from offsets, so labels needs at least as many entries or get
            // throws; above 255 cities the count byte keeps only its low eight bits.
            int count = offsets.size();

            data = new byte[]{(byte)0x06, (byte)count};

            for(int i = 0; i < count; i ++){
                Integer offset = offsets.get(i);
                String label = labels.get(i);

                // Offsets are sent in 900-second steps using integer division toward zero: 19800
                // becomes 22 and -18000 becomes -20 (0xEC), while 20000 also becomes 22, losing
                // 200.
                data = ByteUtils.concat(data, new byte[]{(byte)(offset.intValue() / 900), (byte)label.getBytes().length});// City
                data = ByteUtils.concat(data, ByteUtils.encodeUtf8(label));// City
            }

            data = PacketFormatter.instance.formatToSend(data);
        }
        else
        {
            Log.e("CMD.WorldClock.Set", "createCommand.InvalidCommandObject");
            data = null;
        }

        return data;
    }
}
