/*
 * Serializes a CalendarEntry into one framed outgoing packet. The payload starts with 0x08, then
 * the first four bytes that ByteUtils.longToBytes gives for the id, then the type byte. Unless the
 * type is 4, it goes on with a length-prefixed title and location and four bytes of start time.
 * Unless the entry's command is 0x03, a two-byte duration follows. PacketFormatter.formatToSend
 * wraps the payload before it is returned.
 */
package app.device.command;

import android.util.Log;

import app.device.cmd.BaseObj;
import app.device.cmd.CalendarEntry;
import device.command.ByteUtils;
import device.command.PacketFormatter;

import java.util.Arrays;

/**
 * CalendarCommandWriter provides methods for serialize the Calendar object to byte array.
 * ///  TX
 */
public class CalendarCommandWriter {

    public byte[] createCommand(BaseObj obj) {
        byte[] data = null;

        // The exact class comparison rejects null and also subclasses of CalendarEntry, and every
        // rejected object yields null.
        if(obj != null && obj.getClass() == CalendarEntry.class)
        {
            CalendarEntry calendarEntry = (CalendarEntry)obj;

            data = new byte[]{(byte)0x08};
            data = ByteUtils.concat(data, Arrays.copyOfRange(ByteUtils.longToBytes(calendarEntry.id), 0, 4));// EventID
            data = ByteUtils.concat(data, new byte[]{calendarEntry.type});// Type
            if(calendarEntry.type != 4)
            {
                // Each length prefix is the getBytes() count cast to a byte, so only its low eight
                // bits are sent: a 300-byte title is announced as 44.
                data = ByteUtils.concat(data, new byte[]{(byte)calendarEntry.title.getBytes().length});// TitleLen
                data = ByteUtils.concat(data, ByteUtils.encodeUtf8(calendarEntry.title));// Title
                data = ByteUtils.concat(data, new byte[]{(byte)calendarEntry.location.getBytes().length});// LocationLen
                data = ByteUtils.concat(data, ByteUtils.encodeUtf8(calendarEntry.location));// Location
                data = ByteUtils.concat(data, Arrays.copyOfRange(ByteUtils.longToBytes(calendarEntry.startTime), 0, 4));// StartTime
                if(calendarEntry.command != (byte)0x03){
                    data = ByteUtils.concat(data, ByteUtils.intToBytes(calendarEntry.duration, 2));// Duration
                }
            }

            data = PacketFormatter.instance.formatToSend(data);
        }
        else
        {
            Log.e("CMD.Calendar.Set", "createCommand.InvalidCommandObject");
            data = null;
        }

        return data;
    }
}
