/*
 * Keeps one GATT link to a BLE device and a channel (a service, characteristic and descriptor,
 * each found by UUID), and sends commands over it as a chain of no-response writes. connectTo
 * opens the link. The callback object records connection and discovery results in the public flags
 * and resolves the channel through reloadChannel, and isValid combines them. send splits a command
 * into chunks and appends them to pendingWrites under lock. writeNext writes one chunk, and each
 * onCharacteristicWrite callback calls it again for the next until the queue is empty.
 * Notifications, read results and descriptor writes go to the listener.
 */
package dfu.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import app.util.chunk.ChunkSplitter;
import device.command.ByteUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BleGattClient {
    /**
     * The three UUIDs are parsed once in the constructor. reloadChannel uses them to find the
     * channel after service discovery, and returns false if any of them is left null.
     */
    public UUID serviceUuid = null;
    public UUID characteristicUuid = null;
    public UUID descriptorUuid = null;
    /**
     * These are set by reloadChannel and cleared by disconnect. writeNext needs characteristic to
     * be non-null, and isValid also needs descriptor.
     */
    public BluetoothGattDescriptor descriptor = null;
    public BluetoothGattCharacteristic characteristic = null;
    public BluetoothGattService service = null;
    /**
     * The link opened by connectTo. disconnect closes it and sets it to null, so a send after that
     * finds no link and its chunks stay queued.
     */
    public BluetoothGatt gatt = null;
    public BluetoothDevice device = null;
    public BleGattListener listener = null;
    public Context context = null;

    /**
     * When enabled, onCharacteristicWrite sleeps writeDelayMillis before writing the next chunk.
     * Every chunk's callback sleeps, including the last, so with the default of 25 ms a command
     * split into 10 chunks takes about 250 ms longer.
     */
    public boolean writeDelayEnabled = false;
    public int writeDelayMillis = 25;

    /**
     * These are set from the GATT callbacks and reset to false by connectTo. A lost link clears
     * all three.
     */
    public boolean connected;
    public boolean servicesReady;
    /**
     * Holds the status of the last characteristic write or descriptor read or write.
     */
    public boolean lastOpSucceeded;

    public String deviceName = null;
    /**
     * The address last given to connectTo; reconnect connects to it again.
     */
    public String address = null;

    /**
     * Guards pendingWrites and writeInFlight, which are touched both by send on the caller's
     * thread and by the write callback.
     */
    public final Object lock = new Object();
    /**
     * FIFO of chunks still to be written. send appends at the tail and writeNext takes from the
     * head; requeue puts a failed chunk back at the head, so the order is kept.
     */
    public LinkedList<byte[]> pendingWrites = new LinkedList<>();
    /**
     * True while a chunk write awaits its callback. Guarded by lock.
     */
    private boolean writeInFlight = false;

    /**
     * Calling close after disconnect frees the GATT client, so a later connectTo builds a new one.
     * This always returns true and leaves the flags and the queue as they are; connectTo resets
     * those.
     */
    public boolean disconnect() {
        descriptor = null;
        characteristic = null;
        service = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        device = null;

        return true;
    }

    /**
     * Opens a new link to the device at aAddress with an empty write queue; the state change
     * arrives at gattCallback. The address is kept for reconnect. False for a bad address, no
     * adapter or a failed connect.
     */
    public boolean connectTo(final String aAddress) {
        final BluetoothManager manager = (context != null) ?
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        final BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        // checkBluetoothAddress rejects null and malformed strings, so a reconnect with no earlier
        // address ends here.
        if ((adapter == null) || !BluetoothAdapter.checkBluetoothAddress(aAddress)) {
            Log.e("DFU.BleGatt", "connectTo.Invalid = " + aAddress);
            return false;
        }
        address = aAddress;
        connected = false;
        servicesReady = false;
        lastOpSucceeded = false;
        // Chunks left from a lost link would never be written, since their write callback is gone.
        synchronized (lock) {
            pendingWrites.clear();
            writeInFlight = false;
        }
        device = adapter.getRemoteDevice(aAddress);
        // autoConnect false asks for a direct connection now. The outcome arrives at
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
        return (gatt != null) && gatt.connect();
    }

    /**
     * Drops any link and connects again to the address last given to connectTo.
     */
    public boolean reconnect() {
        // The old link is closed first, so only one client is open when connectTo opens a new one
        // to the same address.
        disconnect();
        return connectTo(address);
    }

    /**
     * True while the link is up, its services are discovered and the channel was found in them.
     */
    public boolean isValid() {
        return connected && servicesReady && (gatt != null)
                && (characteristic != null) && (descriptor != null);
    }


    /**
     * Keeps the application context and parses the UUID strings. A null context or a malformed
     * UUID throws inside the try and is logged, leaving that field and every later one null. For
     * example, a bad characteristicUuid leaves characteristicUuid, descriptorUuid and listener
     * null. With a null context, connectTo returns false.
     */
    public BleGattClient(Context context,
                         String serviceUuid,
                         String characteristicUuid,
                         String descriptorUuid,
                         BleGattListener listener) {
        try {
            this.context = context.getApplicationContext();
            this.serviceUuid = UUID.fromString(serviceUuid);
            this.characteristicUuid = UUID.fromString(characteristicUuid);
            this.descriptorUuid = UUID.fromString(descriptorUuid);
            this.listener = listener;
        }
        catch (final Exception cause) {
            Log.e("DFU.BleGatt", "construct.Exception = " + cause.getMessage());
        }
        if (this.context != null) {
            if (this.serviceUuid != null) {
            }
        }
        connected = false;
        servicesReady = false;
        lastOpSucceeded = false;
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The bond state is read when the event arrives and handed to the listener along with
            // the raw status and state.
            final boolean wasBonded = (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED);
            String.format("***** onConnectionStateChange(Status=%d, State=%d, Bond=%s) *****", status, newState, wasBonded);
            // Any non-success status counts as down, even when newState reports connected.
            connected = ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED));
            // On loss, servicesReady and lastOpSucceeded are cleared too, so isValid stays false
            // until discovery succeeds on a new link.
            if (!connected) {
                connected = false;
                servicesReady = false;
                lastOpSucceeded = false;
            }

            listener.onConnectionStateChanged(status, newState, wasBonded);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The short-circuit skips reloadChannel when discovery fails, so the channel fields
            // then keep their earlier values. The listener reports success only when the status is
            // success and the channel was found.
            final boolean success = (status == BluetoothGatt.GATT_SUCCESS) && reloadChannel(gatt);
            String.format("***** onServicesDiscovered(%d) *****", status);
            // servicesReady follows the status alone. isValid also checks the channel fields, so a
            // discovery that succeeds without finding the channel still leaves isValid false.
            servicesReady = (status == BluetoothGatt.GATT_SUCCESS);
            listener.onServicesDiscovered(success);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            // The hex text is used only in the failure log.
            final String aValue = ByteUtils.toHex(characteristic.getValue());
            if (!success) {
                Log.e("DFU.BleGatt", String.format("***** onCharacteristicRead(Status=%d, UUID=%s, Value=%s) *****",
                        status, characteristic.getUuid(), aValue));
            }
            listener.onCharacteristicRead(success, success);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is recorded, but the chain goes on either way: the next chunk is sent
            // after a failed write too.
            lastOpSucceeded = (status == BluetoothGatt.GATT_SUCCESS);
            final String aValue = ByteUtils.toHex(characteristic.getValue());
            if (!lastOpSucceeded) {
                Log.e("DFU.BleGatt", String.format("***** onCharacteristicWrite(Status=%d, UUID=%s, Value=%s) *****",
                        status, characteristic.getUuid(), aValue));
            }
            // The pause runs on the callback thread, before the next chunk is taken from the
            // queue.
            if (writeDelayEnabled) {
                try { Thread.sleep(writeDelayMillis); }
                catch (final InterruptedException cause) {
                    Log.e("DFU.BleGatt", "InterruptedException = " + cause.getMessage());
                }
            }
            // Continues the chain with the gatt and characteristic that the callback reports. Once
            // the queue is empty, writeNext clears writeInFlight and the chain stops.
            writeNext(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each incoming value goes straight to the listener and never touches the write queue.
            listener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor read only records its status; nothing is passed to the listener.
            lastOpSucceeded = (status == BluetoothGatt.GATT_SUCCESS);
            final String aValue = ByteUtils.toHex(descriptor.getValue());
            if (!lastOpSucceeded) {
                Log.e("DFU.BleGatt", String.format("***** onDescriptorRead(Status=%d, UUID=%s, Value=%s) *****",
                        status, descriptor.getUuid(), aValue));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            lastOpSucceeded = (status == BluetoothGatt.GATT_SUCCESS);
            final String aValue = ByteUtils.toHex(descriptor.getValue());
            if (!lastOpSucceeded) {
                Log.e("DFU.BleGatt", String.format("***** onDescriptorWrite(Status=%d, UUID=%s, Value=%s) *****",
                        status, descriptor.getUuid(), aValue));
            }
            listener.onDescriptorWritten(lastOpSucceeded);
        }
    };

    /**
     * Takes the head chunk and writes it without response. True means a write was started, and its
     * callback will call this again. False comes for a null link or characteristic (writeInFlight
     * is cleared and the queue is kept), for an empty queue, or for a failed write (the chunk goes
     * back to the head).
     */
    public final boolean writeNext(final BluetoothGatt aGatt, BluetoothGattCharacteristic aChara) {
        if ((aGatt == null) || (aChara == null)) {
            Log.e("DFU.BleGatt", "pollSendTo.aGatt|aChara.Null");
            synchronized (lock) {
                writeInFlight = false;
            }
            return false;
        }
        final byte[] aCommand;
        try {
            synchronized (lock) {
                // The chunk leaves the queue before the write is attempted; a write that
                // returns false puts it back at the head.
                aCommand = pendingWrites.poll();
                // writeInFlight stays true only for a chunk that will be written. A null from an
                // empty queue, or an empty chunk, clears it so the next send starts a new chain.
                // An empty chunk is dropped here, and the chunks behind it wait for that next
                // send.
                writeInFlight = (aCommand != null) && (aCommand.length != 0);
            }
        }
        catch (final Exception cause) {
            Log.e("DFU.BleGatt", "pollSendTo.Exception = " + cause.getMessage());
            return false;
        }
        if ((aCommand == null) || (aCommand.length == 0)) {
            return false;
        }
        try {
            boolean result = false;
            // The chain depends on an onCharacteristicWrite callback arriving for each of these
            // writes.
            aChara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // If setValue returns false, the write is skipped and the chunk is requeued, just as
            // when writeCharacteristic refuses it.
            if (aChara.setValue(aCommand)) {
                result = aGatt.writeCharacteristic(aChara);
            }
            if (!result) {
                requeue(aCommand);
            }
            return result;
        }
        catch (final Exception cause) {
            Log.e("DFU.BleGatt", "pollSendTo.Exception = " + cause.getMessage());
            requeue(aCommand);
            return false;
        }
    }

    /**
     * Puts the chunk back at the head so it is retried before anything queued later. Clearing
     * writeInFlight lets the next send start a write again.
     */
    private void requeue(final byte[] aCommand) {
        synchronized (lock) {
            pendingWrites.addFirst(aCommand);
            writeInFlight = false;
        }
    }

    /**
     * Looks up the service, then its characteristic, then its descriptor, storing each in the
     * fields. Returns true only when all three are found.
     */
    private boolean reloadChannel(BluetoothGatt aGatt) {
        if (aGatt == null) {
            Log.e("DFU.BleGatt", "reloadChannel.NullBleGatt");
            return false;
        }
        if ((serviceUuid == null) || (characteristicUuid == null) || (descriptorUuid == null)) {
            Log.e("DFU.BleGatt", "reloadChannel.NullUUID");
            return false;
        }
        try {
            // A missing service or characteristic makes the next lookup throw on null, which is
            // caught below. The fields after it keep their old values, but the result is still
            // false because service or characteristic is null.
            service = aGatt.getService(serviceUuid);
            characteristic = service.getCharacteristic(characteristicUuid);
            descriptor = characteristic.getDescriptor(descriptorUuid);
        }
        catch (final Exception cause) {
            Log.e("DFU.BleGatt", "reloadChannel.Exception = " + cause.getMessage());
        }
        return (service != null) && (characteristic != null) && (descriptor != null);
    }

      /**
       * True means the chunks are queued and either a write was started or the write already in
       * flight will carry them on. False comes for a null or empty command, or when the first
       * write could not start; in that case the chunks stay queued for the next send.
       */
      public boolean send(final byte[] aCommand) {
        if ((aCommand == null) || (aCommand.length == 0)) {
          Log.e("DFU.BleGatt", "queueSend.aCommand.Invalid");
          return false;
        }
        // ChunkSplitter decides the chunk sizes; each chunk becomes one characteristic write.
        final Queue<byte[]> chunks = ChunkSplitter.split(aCommand);
          // Read with the enqueue. A write is started only when none was in flight; otherwise the
          // pending write's callback picks up the new chunks.
          boolean isSendIdle = false;
        try {
          synchronized (lock) {
            // Testing and setting writeInFlight in one locked step means that of two concurrent
            // sends, only one starts a chain.
            isSendIdle = !writeInFlight;
            writeInFlight = true;
            while (!chunks.isEmpty()) {
              final byte[] chunk = chunks.poll();
              pendingWrites.add(chunk);
            }
          }
        }
        catch (final Exception cause) {
          Log.e("DFU.BleGatt", "queueSend.Exception = " + cause.getMessage());
        }
        // Uses the fields as they are at call time. If gatt or characteristic is null, writeNext
        // clears writeInFlight and returns false.
        return (isSendIdle ? writeNext(gatt, characteristic) : true);
      }

}
