/*
 * Splits a byte array into a queue of 20-byte chunks in order, with the last chunk shorter when
 * the length is not a multiple of 20.
 */
package app.util.chunk;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class ChunkSplitter {

    private static final char[] HexArray = "0123456789ABCDEF".toCharArray();

    public ChunkSplitter() {
    }

    /**
     * Returns null, not an empty queue, for a null or empty array.
     */
    public static Queue<byte[]> split(byte[] payload) {
        LinkedList<byte[]> list;
        list = null;
        if(payload != null) {
            if(payload.length != 0) {
                list = new LinkedList();
                // i is the chunk count and k the last chunk's length. For example, 45 bytes give i
                // 3 and k 5, so the chunks cover 0–20, 20–40 and 40–45. 40 bytes give j 0, so k
                // becomes 20 and both chunks are full.
                int i = (int)Math.ceil((double)payload.length / 20D);
                int j = payload.length % 20;
                int k = j;
                if(j == 0)
                    k = 20;
                for(j = 0; j < i; j++) {
                    int off = j * 20;
                    byte[] newPayload = Arrays.copyOfRange(payload, off, off + ((j == i - 1) ? k:20));
                    list.add(newPayload);
                }

            }
        }
        return list;
    }
}
