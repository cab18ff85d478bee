/*
 * Manages one BLE GATT connection to a device: it connects (scanning first on API 21), caches the
 * notify, write and read characteristics of the configured service, enables notifications under a
 * bond watchdog, and sends byte commands one at a time. A command goes from sendCommand through
 * the main-looper callbackHandler into commandQueue. A single-thread executor then blocks on the
 * one-permit commandLock before the first frame is written, and onCharacteristicWrite writes the
 * remaining frames. A matching notification, the 5 s timeout, a dropped frame or the last write of
 * a no-response command calls finishCommand, which pops the head and frees the permit.
 * Characteristic lookups only succeed after reloadCharacteristics has run on discovered services.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.ble.listener.ScanResultListener;
import app.ble.scan.BaseBleScanner;
import app.ble.scan.PostBleScanner;
import app.ble.status.WorkMode;
import app.util.chunk.ChunkSplitter;
import device.command.ByteUtils;
import app.settings.WatchConfig;
import app.util.ActivityUtils;
import dev.gatt.status.GattStatusReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@SuppressWarnings("MissingPermission")
public class BleGattController {
    private static final String LOG_TAG = "BLEGatt";
    /**
     * Delay after enableNotifications before bondTimeoutRunnable checks whether the device is
     * already bonded.
     */
    private static final int BLE_PAIR_TIMEOUT_MS = 10_000;
    /**
     * What code of a 20 s marker message on mainHandler; while it is pending, enableNotifications
     * does not arm another watchdog.
     */
    private static final int BLE_PAIR_TIMEOUT_MSG_WHAT = 1;

    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection; while it is non-null connectDevice refuses to open another, which is why
     * connect closes it first.
     */
    public BluetoothGatt gatt;
    public final BleGattListener listener;
    public final WorkMode sessionListener;
    public UUID serviceUuid, notifyUuid, writeUuid, readUuid;
    /**
     * Static, so it holds connections opened by every controller instance, and disconnectAll
     * closes all of them.
     */
    public static final List<BluetoothGatt> connectedGatts = new ArrayList<>();

    /**
     * Stays false when the application context is null, so connect refuses before touching the
     * radio.
     */
    public boolean initialized = false;

    /**
     * Cleared by connect and set once a classic discovery starts, so each connect call allows at
     * most one discovery from onCharacteristicRead.
     */
    public boolean discoveryStarted = false;
    /**
     * Passed to ActivityUtils.matches; a match suppresses the discovery in onCharacteristicRead.
     */
    public short mode = 0;
    /**
     * Tracks bondStateReceiver registration so the receiver is neither registered twice nor
     * unregistered when absent.
     */
    public boolean receiverRegistered = false;

    /**
     * UUID.fromString throws on a null or malformed string, so bad UUID text fails in the
     * constructor instead of leaving initialized false.
     */
    public BleGattController(Context context, String serviceUuid, String notifyUuid, String writeUuid, String readUuid, BleGattListener listener, WorkMode sessionListener) {
        this.context = context.getApplicationContext();
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.notifyUuid = UUID.fromString(notifyUuid);
        this.writeUuid = UUID.fromString(writeUuid);
        this.readUuid = UUID.fromString(readUuid);
        this.listener = listener;
        this.sessionListener = sessionListener;

        if (this.context == null) {
            Log.e(LOG_TAG, "initialize.mContext.Null");
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // Every UUID, the listener, the adapter and the session listener must be present.
            // Otherwise every connect call returns false.
            initialized = this.context != null
                    && this.serviceUuid != null && this.notifyUuid != null && this.writeUuid != null && this.readUuid != null
                    && this.listener != null
                    && bluetoothAdapter != null
                    && this.sessionListener != null;
        }
    }

    /**
     * Used only on API 21; the previous scanner is reset and replaced on each connect there.
     */
    public BaseBleScanner connector;

    // public API
    public boolean connect(String address) {
        // Returns false for an uninitialized controller, a disabled adapter, or a null or
        // malformed address, before any existing connection is touched.
        if (!initialized) {
            Log.e(LOG_TAG, "connect() --> BleGattController not initialized");
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.e(LOG_TAG, "connect() --> Bluetooth is disabled");
            return false;
        } else if (address == null) {
            Log.e(LOG_TAG, "connect() --> null address");
            return false;
        } else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(LOG_TAG, "connect() --> invalid address");
            return false;
        } else if (gatt != null) {
            // Teardown empties the characteristic cache and closes every tracked connection, so
            // the new connection starts with no stale characteristics.
            synchronized (characteristics) {
                characteristics.clear();
            }
            gatt.disconnect();
            gatt.close();
            gatt = null;
            disconnectAll();
        }

        // Lets the first read of the read characteristic on the new connection start discovery
        // again.
        discoveryStarted = false;

        final BluetoothDevice target = bluetoothAdapter.getRemoteDevice(address);
        if (target == null) {
            Log.e(LOG_TAG, "connect() --> null bluetooth device");
            return false;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            if (connector != null) {
                connector.reset();
            }
            connector = new PostBleScanner(context);
            connector.addScanResultListener(new ScanResultListener() {
                @Override
                public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi, Map<UUID, byte[]> serviceData) {
                    // Other advertisers are ignored; on the first match the listener is removed
                    // and the scan reset before connecting, so a repeated advertisement cannot
                    // connect twice.
                    if (!device.getAddress().equals(target.getAddress())) {
                        return;
                    }

                    connector.removeScanResultListener(this);
                    connector.reset();
                    connectDevice(device);
                }

                @Override
                public void onScanFinished() {
                    // Connects to the target even when no advertisement matched; any connection
                    // opened meanwhile is closed first because connectDevice refuses while gatt is
                    // set.
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                        disconnectAll();
                    }
                    connectDevice(target);
                }
            });
            // The scan filter values come from WatchConfig.
            connector.uuid = UUID.fromString(WatchConfig.INSTANCE.jsonSchema);
            connector.vendorId = WatchConfig.INSTANCE.featureFlags;
            connector.device = target;
            connector.prepareAdapter(true, true);
            return connector.scanning;
        } else {
            // Other API levels connect directly and return connectDevice's result.
            return connectDevice(target);
        }
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            ByteUtils.toHex(characteristic.getValue());

            if (data != null) {
                if (data.length >= 2) {
                    // The head command finishes only when the first byte has its top bit set, is
                    // not 0xFF and the pair is not 0x80 0x02: 0x81 0x05 finishes it, while 0x05
                    // 0x01 (top bit clear), 0xFF 0x00 and 0x80 0x02 do not. Every notification is
                    // still passed to onDataReceived.
                    boolean darkMode = (data[0] == (byte) 0x80 && data[1] == 0x02) || (data[0] == 0x00) || ((data[0] & Byte.MIN_VALUE) == 0);
                    if (data[0] != (byte) 0xFF && !darkMode) {
                        // Cancels the pending 5 s timeout so it cannot later finish the next
                        // command.
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(commandTimeoutRunnable);
                        }
                        finishCommand();
                    }
                }
            }

            listener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is reported as unsuccessful and the characteristic cache is rebuilt
            // from the connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG, String.format("Read characteristic %s failed with error code %d", characteristic.getUuid().toString(), status));
                listener.onCharacteristicRead(false, false);

                reloadCharacteristics(BleGattController.this, gatt);
                return;
            }

            characteristic.getUuid().toString();
            // For the read characteristic, valueSet is true when the first byte equals 1.
            if (characteristic.getUuid().equals(readUuid)) {
                byte[] data = characteristic.getValue();
                listener.onCharacteristicRead(true, data[0] == 1);

                // Discovery is considered only when the value is not 1 and none has started since
                // connect. It is skipped when ActivityUtils.matches(mode), when Build.MANUFACTURER
                // equals a supportedRegions entry ignoring case, or when Build.MODEL contains a
                // zoneNames entry; a null manufacturer leaves skip false.
                if (!discoveryStarted && data[0] != 1 && bluetoothAdapter != null) {
                    boolean skip = false;
                    String manufacturer = Build.MANUFACTURER;
                    String deviceName = Build.MODEL;
                    if (manufacturer != null) {
                        if (ActivityUtils.matches(mode)) {
                            skip = true;
                        } else {
                            for (String supportedRegion : WatchConfig.INSTANCE.supportedRegions) {
                                if (manufacturer.equalsIgnoreCase(supportedRegion)) {
                                    skip = true;
                                    break;
                                }
                            }

                            if (deviceName != null) {
                                for (String supportedRegion : WatchConfig.INSTANCE.zoneNames) {
                                    if (deviceName.contains(supportedRegion)) {
                                        skip = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!skip) {
                        // Classic discovery runs for about 800 ms, then a Timer thread cancels it.
                        bluetoothAdapter.startDiscovery();
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }, 800);
                        discoveryStarted = true;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is logged and the cache rebuilt, but the queue still advances below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG, String.format("Write characteristic %s failed with error code %d", characteristic.getUuid().toString(), status));
                reloadCharacteristics(BleGattController.this, gatt);
            }

            // Runs on the main looper like finishCommand, so queue reads and pops stay ordered. An
            // unsent head means the write did not come from a queued command and nothing happens.
            // Otherwise the next frame is written; after the last frame, a no-response command
            // finishes here, while others wait for a notification or the timeout.
            callbackHandler.post(() -> {
                if (commandQueue.size() > 0) {
                    BleCommand bleCommand = commandQueue.get(0);
                    if (bleCommand == null) {
                        return;
                    }
                    if (!bleCommand.sent) {
                        return;
                    }

                    byte[] data = bleCommand.frames.poll();
                    if (data != null) {
                        writeFrame(BleGattController.this, data);
                    } else {
                        if (!bleCommand.awaitingResponse) {
                            finishCommand();
                        }
                    }
                }
            });

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The bond state is read before any reporting and passed to the listener.
            boolean isBonded = gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
            // Statuses outside the listed ranges are reported by their 0xF00 group
            if (status != 19 && status != 22 && status != 34 && status != 62 && status != 58 && status != 59) {
                switch (status) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        break;
                    case 128:
                    case 129:
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                    case 135:
                    case 136:
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                    case 141:
                    case 142:
                    case 143:
                        break;
                    default:
                        switch (status) {
                            case 253:
                            case 254:
                            case 255:
                            case 256:
                            case 257:
                                break;
                            default:
                                switch (status) {
                                    case 4096:
                                    case 4097:
                                    case 4098:
                                    case 4099:
                                    case 4100:
                                    case 4101:
                                    case 4102:
                                        break;
                                    default:
                                        switch (status) {
                                            case 4104:
                                            case 4105:
                                            case 4106:
                                            case 4107:
                                            case 4108:
                                            case 4109:
                                            case 4110:
                                                break;
                                            default:
                                                // For example 517 (0x205) matches no listed case,
                                                // and 517 & 0xF00 = 0x200 goes to onStatus0x200. 256
                                                // and 257 break earlier and never reach the 0x100
                                                // group; the 0x400 group and unlisted groups report
                                                // nothing.
                                                switch (status & 3840) {
                                                    case 256:
                                                        GattStatusReporter.onStatus0x100(status);
                                                        break;
                                                    case 512:
                                                        GattStatusReporter.onStatus0x200(status);
                                                        break;
                                                    case 1024:
                                                    default:
                                                        break;
                                                    case 2048:
                                                        GattStatusReporter.onStatus0x800(status);
                                                }
                                        }

                                }

                        }

                }
            }

            // The listener hears every state change, after the status reporting above.
            listener.onConnectionStateChanged(status, newState, isBonded);

            try {
                // The bond receiver is registered on the application context only after a
                // successful connect and removed on any other state; exceptions are logged so the
                // callback still completes.
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED)) {
                    if (!receiverRegistered) {
                        context.getApplicationContext().registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                        receiverRegistered = true;
                    }
                } else {
                    if (receiverRegistered) {
                        context.getApplicationContext().unregisterReceiver(bondStateReceiver);
                        receiverRegistered = false;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onConnectionStateChange.registerReceiver.Exception = " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor read rebuilds the cache; a successful one only converts the
            // value to hex.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reloadCharacteristics(BleGattController.this, gatt);
                return;
            }

            ByteUtils.toHex(descriptor.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptor.getUuid().toString();
            // Any descriptor write outcome cancels the bond watchdog and the 20 s marker armed by
            // enableNotifications.
            mainHandler.removeCallbacks(bondTimeoutRunnable);
            mainHandler.removeMessages(BLE_PAIR_TIMEOUT_MSG_WHAT);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onDescriptorWritten(true);
            } else {
                Log.e(LOG_TAG, "onDescriptorWrite() --> Failed, Status: " + status);
                // A status of 5 is logged only: there is no onDescriptorWritten call and no cache
                // rebuild.
                if (status != 5) {
                    listener.onDescriptorWritten(false);

                    reloadCharacteristics(BleGattController.this, gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG, "onServicesDiscovered Error, status: " + status);
                listener.onServicesDiscovered(false);
            } else {
                // Discovery succeeds only if the cache ends up holding at least one of the notify,
                // write or read characteristics under serviceUuid.
                reloadCharacteristics(BleGattController.this, gatt);
                if (characteristics.size() == 0) {
                    Log.e(LOG_TAG, "There are no match characteristics for this device");
                    listener.onServicesDiscovered(false);
                } else {
                    listener.onServicesDiscovered(true);
                }
            }
        }
    };

    /**
     * Iterates backwards so each removal does not shift entries not yet visited; a failing entry
     * is logged, left in the list, and the loop continues.
     */
    public void disconnectAll() {
        synchronized (connectedGatts) {
            for (int i = connectedGatts.size() - 1; i >= 0; i--) {
                try {
                    BluetoothGatt gatt = connectedGatts.get(i);
                    gatt.disconnect();
                    gatt.close();

                    connectedGatts.remove(gatt);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "onConnectionStateChange " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Carries the bond watchdog and the 20 s marker; callbackHandler also runs on the main looper.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * After 10 s, reports onBonded only if the device is already bonded; otherwise it stays silent
     * and bondStateReceiver reports any later bonding.
     */
    public Runnable bondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                if ((device == null) || (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                    return;
                }
                device.getAddress();
                listener.onBonded();
            }
        }
    };

    /**
     * Wraps enableNotifications so it can be posted to a Handler.
     */
    public Runnable enableNotificationsRunnable = () -> {
        enableNotifications();
    };

    /**
     * Asks the system to bond with the connected device; the outcome arrives through
     * bondStateReceiver. False without a connection or when the request is refused.
     */
    public boolean createBond() {
        return gatt != null && gatt.getDevice().createBond();
    }

    /**
     * Needs the notify characteristic in the cache, so it only works after onServicesDiscovered
     * has filled it. Notifications are enabled locally, then ENABLE_NOTIFICATION_VALUE is written
     * to the descriptor whose UUID comes from WatchConfig.INSTANCE.pairingCode.
     */
    public final void enableNotifications() {
        BluetoothGattCharacteristic characteristic = findCharacteristic(notifyUuid);
        if (characteristic == null) {
            Log.e(LOG_TAG, "setCharacteristicNotification() --> GattCharacteristic UUID is not supported by watch");
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        if (gatt == null) {
            return;
        }

        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(WatchConfig.INSTANCE.pairingCode));
        if (descriptor == null) {
            Log.e(LOG_TAG, "setCharacteristicNotification() --> GattDescriptor UUID is not supported by watch");
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (gatt != null) {
            gatt.getDevice().getBondState();
        }
        // The marker message is only checked through hasMessages, so until it expires at 20 s or a
        // descriptor write or bond cancels it, repeated calls post no second watchdog.
        if (!mainHandler.hasMessages(BLE_PAIR_TIMEOUT_MSG_WHAT)) {
            mainHandler.postDelayed(bondTimeoutRunnable, BLE_PAIR_TIMEOUT_MS);
            mainHandler.sendMessageDelayed(mainHandler.obtainMessage(BLE_PAIR_TIMEOUT_MSG_WHAT), 20000L);
        }
        if (gatt != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns false without connecting while a connection exists; otherwise it returns the result
     * of gatt.connect(), and false if connectGatt returned null or threw.
     */
    public final boolean connectDevice(BluetoothDevice target) {
        boolean result = false;
        if (gatt != null) {
            return false;
        }
        try {
            // Uses autoConnect false; every new connection is added to connectedGatts so
            // disconnectAll can close it later.
            gatt = target.connectGatt(context, false, gattCallback);
            if (gatt != null) {
                result = gatt.connect();
                connectedGatts.add(gatt);

                try {
                    // Hidden BluetoothGatt method, invoked by reflection
                    Method method = gatt.getClass().getMethod("refresh");
                    ((Boolean) method.invoke(gatt)).booleanValue();
                } catch (Exception e) {
                    // The result of refresh is discarded; if the method is unavailable or throws,
                    // this is only logged and the connection stands.
                    Log.e(LOG_TAG, "refreshConnectBleGatt.mBluetoothGatt.refresh.exception = " + e.getMessage());
                }
            } else {
                Log.e(LOG_TAG, "refreshConnectBleGatt.mBluetoothGatt.null");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshConnectBleGatt.exception = " + e.getMessage());
        }

        String.format("refreshConnectBleGatt(%s) = %s", target.getAddress(), result);
        return result;
    }

    /**
     * Registered only while connected (see onConnectionStateChange) and ignores intents missing
     * any of the three extras.
     */
    public BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            gattCallback.toString();
            if (intent != null) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if ((intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) &&
                            (intent.hasExtra(BluetoothDevice.EXTRA_BOND_STATE)) &&
                            (intent.hasExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE))) {

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);

                        // Reacts only to the current device moving from BONDING or NONE into
                        // BONDED; cancelling the watchdog keeps it from reporting onBonded a
                        // second time.
                        if ((gatt != null) && (gatt.getDevice().equals(device)) &&
                                ((previousState == BluetoothDevice.BOND_BONDING) || (previousState == BluetoothDevice.BOND_NONE)) &&
                                (state == BluetoothDevice.BOND_BONDED)) {
                            mainHandler.removeCallbacks(bondTimeoutRunnable);
                            mainHandler.removeMessages(BLE_PAIR_TIMEOUT_MSG_WHAT);
                            device.getAddress();
                            listener.onBonded();
                        }
                    }
                }
            }
        }
    };

    public void sendCommand(byte[] command) {
        // A null or empty command is logged and dropped; nothing is queued.
        if (command == null || command.length == 0) {
            Log.e(LOG_TAG, "sendCommand() --> null command byte array is not allowed");
            return;
        }

        BleCommand bleCommand = new BleCommand(command);

        byte commandCode = bleCommand.commandCode;
        // commandCode is the command's second byte; codes 2 and 13 wait for no notification and
        // finish after the last frame's write callback.
        if ((commandCode == 2) || (commandCode == 13)) {
            bleCommand.awaitingResponse = false;
        }

        String.format("%02X", bleCommand.commandCode);

        // Enqueued on the main looper first, then handed to the single-thread executor, so
        // runnables acquire the lock in the order commands were queued.
        callbackHandler.post(() -> {
            commandQueue.add(bleCommand);

            BleCommandRunnable run = new BleCommandRunnable(bleCommand);
            executor.execute(run);
        });
    }

    public Handler callbackHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires 5 s after the first frame of a command that awaits a response and finishes whatever
     * sent command is at the head.
     */
    public Runnable commandTimeoutRunnable = () -> {
        Log.e(LOG_TAG, "Sent command timeout reached. Dequeue command");
        finishCommand();
    };

    /**
     * This is the single place that pops the head command and releases the permit. It runs on the
     * main handler, so the pop stays ordered with the queue reads in the write callback and in
     * sendCommand.
     */
    public void finishCommand() {
        callbackHandler.post(() -> {
            // The sent check means a call arriving while the head still waits for its permit
            // neither removes it nor adds a permit.
            if (commandQueue.size() > 0 && commandQueue.peek().sent) {
                commandQueue.pop();
                commandLock.release(1);
            }
        });
    }

    /**
     * Hosts the command timeout; the first command starts it and a terminated thread is replaced.
     */
    public HandlerThread commandThread = new HandlerThread("BleCommandTimeoutThread");
    /**
     * Characteristic cache, guarded by its own monitor in connect, reloadCharacteristics and
     * findCharacteristic.
     */
    public List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    /**
     * Added to and popped from on the main looper; the head is the command currently being sent.
     */
    public LinkedList<BleCommand> commandQueue = new LinkedList<>();
    /**
     * Replaced for each command that awaits a response, so cancellations target the latest
     * command's timeout.
     */
    public Handler timeoutHandler;

    /**
     * One thread, so only one runnable at a time blocks on commandLock and commands start in queue
     * order.
     */
    public Executor executor = Executors.newSingleThreadExecutor();
    /**
     * One fair permit: at most one command runs between acquire in BleCommandRunnable and release
     * in finishCommand.
     */
    public Semaphore commandLock = new Semaphore(1, true);

    @SuppressWarnings("MissingPermission")
    public static void reloadCharacteristics(BleGattController bleGattController, BluetoothGatt paramBluetoothGatt) {
        synchronized (bleGattController.characteristics) {
            bleGattController.characteristics.clear();
            List<BluetoothGattService> mServices = paramBluetoothGatt.getServices();
            if ((mServices == null) || (mServices.size() <= 0)) {
                Log.e(LOG_TAG, "reloadCharacteristicFromGatt.ServiceListEmpty");
                return;
            }

            for (BluetoothGattService service : mServices) {
                UUID uuid = service.getUuid();

                if (!uuid.equals(bleGattController.serviceUuid)) {
                    continue;
                }
                List<BluetoothGattCharacteristic> mCharacteristics = service.getCharacteristics();
                if ((mCharacteristics == null) || (mCharacteristics.size() <= 0)) {
                    Log.e(LOG_TAG, "reloadCharacteristicFromGatt.CharListEmpty");
                    continue;
                }

                for (BluetoothGattCharacteristic characteristic : mCharacteristics) {
                    if (characteristic.getUuid().equals(bleGattController.notifyUuid)
                            || characteristic.getUuid().equals(bleGattController.writeUuid)
                            || characteristic.getUuid().equals(bleGattController.readUuid)) {
                        // A characteristic already cached is not added twice.
                        if (bleGattController.characteristics.contains(characteristic)) {
                            String.format(".CharAlreadyContained: %s", characteristic.getUuid());
                        } else {
                            String.format(".DiscoverChar(%s)(Property=%d, Permission=%d, WriteType = %d)",
                                    characteristic.getUuid(),
                                    characteristic.getProperties(),
                                    characteristic.getPermissions(),
                                    characteristic.getWriteType());
                            bleGattController.characteristics.add(characteristic);
                        }
                    } else {
                        String.format("reloadCharacteristicFromGatt.UnknownChar: %s", characteristic);
                    }
                }
            }
        }
    }

    /**
     * A null frame returns without finishing the command. A missing or non-writable write
     * characteristic, or no connection, drops the command: its timeout is cancelled and
     * finishCommand frees the permit.
     */
    public static void writeFrame(BleGattController bleGattController, byte[] data) {
        if (data == null) {
            return;
        }

        BluetoothGattCharacteristic writeCharacteristic = bleGattController.findCharacteristic(bleGattController.writeUuid);
        if (writeCharacteristic == null) {
            Log.e(LOG_TAG, "sendCommand() --> GattCharacteristic UUID is not supported by watch, Drop command");
            if (bleGattController.timeoutHandler != null) {
                bleGattController.timeoutHandler.removeCallbacks(bleGattController.commandTimeoutRunnable);
            }
            bleGattController.finishCommand();
            return;
        }

        int properties = writeCharacteristic.getProperties();
        boolean writeable = ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) || ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0);
        if (!writeable) {
            Log.e(LOG_TAG, "sendCommand() --> characteristic not writable: " + properties + ", Drop command");
            if (bleGattController.timeoutHandler != null) {
                bleGattController.timeoutHandler.removeCallbacks(bleGattController.commandTimeoutRunnable);
            }
            bleGattController.finishCommand();
            return;
        }

        // Every frame is sent as write-without-response, although the check above accepts either
        // write property.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(data);

        if (bleGattController.gatt != null) {
            // A rejected write is logged. A command that waits for a response stays at the head
            // until a response or the timeout finishes it; any other is finished here.
            if (!bleGattController.gatt.writeCharacteristic(writeCharacteristic)) {
                Log.e(LOG_TAG, "Failed to write frame data: " + ByteUtils.toHex(data));
                BleCommand head = bleGattController.commandQueue.peek();
                if (head != null && !head.awaitingResponse) {
                    bleGattController.finishCommand();
                }
            }
            return;
        }
        Log.e(LOG_TAG, "Gatt Not Initialize " + ByteUtils.toHex(data) + ", Drop command");
        if (bleGattController.timeoutHandler != null) {
            bleGattController.timeoutHandler.removeCallbacks(bleGattController.commandTimeoutRunnable);
        }
        bleGattController.finishCommand();
    }

    /**
     * Linear scan of the cache returning the first characteristic with the UUID, or null when the
     * cache is empty or has no match.
     */
    public final BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        synchronized (characteristics) {
            if (characteristics.size() == 0) {
                return null;
            }

            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic.getUuid().equals(uuid)) {
                    return characteristic;
                }
            }

            return null;
        }
    }

    /**
     * sent is set by BleCommandRunnable just before the first frame; awaitingResponse defaults to
     * true and sendCommand clears it for codes 2 and 13.
     */
    public class BleCommand {
        public boolean sent = false;
        public byte commandCode = 0x00;

        public Queue<byte[]> frames;
        public boolean awaitingResponse = true;

        public BleCommand(byte[] frameContent) {
            // frames come from ChunkSplitter.split. commandCode is the second byte: {0x01, 0x0D,
            // ...} gives 13, so no response is awaited, while a one-byte command keeps code 0.
            frames = ChunkSplitter.split(frameContent);
            if (frameContent.length > 1) {
                commandCode = frameContent[1];
            }
        }

        @Override
        public String toString() {
            return String.format("BleCommandObject(CommandCode=%s)", commandCode);
        }
    }

    public class BleCommandRunnable implements Runnable {
        public BleCommand command;

        public BleCommandRunnable(BleCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            // Blocks the executor thread until the previous command finishes; everything after
            // runs on the main looper.
            commandLock.acquireUninterruptibly();

            callbackHandler.post(() -> {
                String.format("%02X", command.commandCode);
                if (commandThread == null) {
                    commandThread = new HandlerThread("BleCommandTimeoutThread");
                }

                // A new thread is started and a terminated one is replaced, so getLooper below has
                // a running looper.
                if (commandThread.getState().equals(Thread.State.NEW)) {
                    commandThread.start();
                } else if (commandThread.getState().equals(Thread.State.TERMINATED)) {
                    commandThread.quitSafely();
                    commandThread = new HandlerThread("BleCommandTimeoutThread");
                    commandThread.start();
                }

                command.sent = true;

                if (command.awaitingResponse) {
                    // Stored in the field so a notification or a dropped frame can cancel this
                    // command's timeout.
                    timeoutHandler = new Handler(commandThread.getLooper());
                    timeoutHandler.postDelayed(commandTimeoutRunnable, 5000);
                }

                // Only the first frame is written here; onCharacteristicWrite sends the rest,
                // which needs sent already true.
                byte[] initialFrame = command.frames.poll();
                writeFrame(BleGattController.this, initialFrame);
            });
        }
    }
}
