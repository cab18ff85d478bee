/*
 * Two maps from Byte keys to Integer values; both start empty.
 */
package device.command;

import java.util.HashMap;
import java.util.Map;

public class CommandCache {
    public Map<Byte, Integer> requestLengths = new HashMap();
    public Map<Byte, Integer> responseLengths = new HashMap();
}
