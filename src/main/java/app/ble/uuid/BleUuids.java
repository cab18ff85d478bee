/*
 * Holds fixed Bluetooth LE UUIDs as shared constants, each parsed once when the class loads: four
 * service identifiers and one client configuration identifier, referenced by name rather than by
 * string.
 */
package app.ble.uuid;

import java.util.UUID;

public final class    BleUuids {

    public static final UUID firstServiceUuid   = UUID.fromString("e2d70d72-4870-5363-416d-416c4c644d73");
    public static final UUID secondServiceUuid  = UUID.fromString("61ce356a-4870-5363-416d-416c4c644d73");
    public static final UUID thirdServiceUuid   = UUID.fromString("7497b52a-4870-5363-416d-416c4c644d73");
    public static final UUID fourthServiceUuid  = UUID.fromString("bcf8695a-4870-5363-416d-416c4c644d73");
    public static final UUID clientConfigUuid    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
