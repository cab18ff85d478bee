/*
 * Splits an outgoing payload into packets of at most 20 bytes, each led by an index byte, and
 * rejoins received packets by dropping those index bytes. formatToSend numbers packets from 0 and
 * sets the high bit on the last one. Static padding settings can make each outgoing packet a full
 * paddingSize bytes.
 */
package device.command;

import android.util.Log;

import java.util.Arrays;

public class PacketFormatter {
    public static final PacketFormatter instance = new PacketFormatter();
    /**
     * When true, formatToSend writes into a buffer of paddingSize bytes per packet, prefilled with
     * paddingValue, instead of an exact-size one.
     */
    public static boolean paddingEnabled = false;
    public static byte paddingValue = 0;
    public static int paddingSize = 20;
    private static final int bPackageMaxSize = 20;
    private static final int bPackageIndexSize = 1;
    private static final int bPackageHeaderSize = 1;
    /**
     * 19 payload bytes fit after the one-byte index.
     */
    private static final int bPackagePayloadSize = bPackageMaxSize - bPackageHeaderSize;

    public byte[] formatFromReceive(byte[] commandData) {
        byte headerBytePackage = 0;
        if (commandData == null) {
            Log.e("CMD.FMT", ".formatFromReceive.NullCommandData");
            return null;
        }
        // Incoming packets are counted at 20 bytes each, so 45 received bytes are three packets
        // and yield 42 payload bytes.
        int numberOfBPackages = (int) Math.ceil(commandData.length / (double) bPackageMaxSize);
        byte[] data = new byte[commandData.length - (bPackageIndexSize * numberOfBPackages)];
        int newCursor = headerBytePackage;
        // every packet starts with one index byte, which is skipped here
        for (int cursor = 0; cursor < commandData.length; cursor++, newCursor++) {
            if (cursor % bPackageMaxSize == 0) {
                cursor += bPackageIndexSize;
            }
            data[newCursor] = commandData[cursor];
        }
        return data;
    }

    public byte[] formatToSend(byte[] commandData) {
        if (commandData == null) {
            Log.e("CMD.FMT", ".formatToSend.NullCommandData");
            return null;
        }
        // Example: 25 payload bytes need ceil(25/19) = 2 packets and a 27-byte result: index 0x00,
        // 19 bytes, index 0x81, 6 bytes. An empty payload gives an empty array.
        int numberOfBPackages = (int) Math.ceil(commandData.length / (double) (bPackageMaxSize - bPackageIndexSize));
        int bPackageHeaderSize2 = bPackageHeaderSize;
        byte[] data = new byte[numberOfBPackages * bPackageHeaderSize2 + commandData.length];
        if (paddingEnabled) {
            int paddingSize2 = paddingSize;
            int newPaddingSize = paddingSize2 * numberOfBPackages;
            byte[] newData = new byte[newPaddingSize];
            Arrays.fill(newData, paddingValue);
            String.format(".Padding(%d of %d)", Integer.valueOf(newData.length), Byte.valueOf(paddingValue));
            data = newData;
        }
        int newCursor = 0;
        int packageCount = 0;
        byte header = 0;
        for (int cursor = 0; cursor < commandData.length; cursor++, newCursor++) {
            if (cursor % bPackagePayloadSize == 0) {
                // the index byte of the last packet carries the high bit
                if (packageCount == numberOfBPackages - 1) {
                    data[newCursor] = (byte) (header | 0x80);
                } else {
                    data[newCursor] = header;
                }
                newCursor++;
                packageCount++;
                // The index counts packets and is masked to seven bits, so it wraps after 127 and
                // never collides with the last-packet flag.
                header = (byte) (packageCount & Byte.MAX_VALUE);
            }
            data[newCursor] = commandData[cursor];
        }
        return data;
    }
}
