/*
 * Callbacks through which BleGattController reports bonding, notification data, descriptor writes,
 * read results, connection changes and service discovery.
 */
package dfu.ble;

public abstract class BleGattListener {

    public abstract void onBonded();

    public abstract void onDataReceived(byte[] data);

    public abstract void onDescriptorWritten(boolean success);

    public abstract void onCharacteristicRead(boolean success, boolean valueSet);

    public abstract void onConnectionStateChanged(int status, int newState, boolean bonded);

    public abstract void onServicesDiscovered(boolean success);
}
