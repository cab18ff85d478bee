/*
 * Manages a normal-mode BLE link to a watch and turns the packets it notifies into typed command
 * objects for registered listeners. Setup is a chain of callbacks on bleCallback. The reconnect
 * loop rebuilds the BleGattController and connects; a connected state starts service discovery;
 * discovery starts the pair-key read; a set pair flag starts a subscribe thread that enables
 * notifications; and a successful descriptor write marks the link ready and ends the loop.
 * Incoming packets are reassembled in shared fields, parsed per command code, and handed to
 * per-code listener lists, each guarded by its own lock. resetConnection clears every setup flag
 * at once.
 */
package dfu.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import app.ble.controller.DeviceController;
import app.ble.listener.ActEntryListener;
import app.ble.listener.AnaEntryListener;
import app.ble.listener.AppCfgListener;
import app.ble.listener.BatteryListener;
import app.ble.listener.BooleanListener;
import app.ble.listener.ByteArrayListener;
import app.ble.listener.CalEntryListener;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.EntryListener;
import app.ble.listener.GoalEntryListener;
import app.ble.listener.ProdTestListener;
import app.ble.listener.SysAttListener;
import app.ble.listener.SysCfgListener;
import app.ble.listener.SysEventListener;
import app.ble.listener.SysStsListener;
import app.ble.listener.WorldClockListener;
import app.ble.scan.BaseBleScanner;
import app.ble.status.ConnectError;
import app.ble.status.WorkMode;
import app.device.cmd.ActivityEntry;
import app.device.cmd.AnalyticsEntry;
import app.device.cmd.AppConfigEntry;
import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import app.device.cmd.CalendarEntry;
import app.device.cmd.GoalEntry;
import app.device.cmd.ProdTest;
import app.device.cmd.SysAttribute;
import app.device.cmd.SysConfig;
import app.device.cmd.SysEvent;
import app.device.cmd.SysStatus;
import app.device.cmd.WorldClockList;
import app.device.command.ActivityReadParser;
import app.device.command.AnalyticParser;
import app.device.command.AppConfigReadParser;
import app.device.command.AttributeReadParser;
import app.device.command.BatteryDebugParser;
import app.device.command.BatteryInfoParser;
import app.device.command.CalendarSetParser;
import app.device.command.ConfigReadParser;
import app.device.command.GoalReadParser;
import app.device.command.ProdTestParser;
import app.device.command.StatusReadParser;
import app.device.command.SystemEventReader;
import app.device.command.WorldClockReader;
import device.command.ByteUtils;
import device.command.CommandBuilder;
import device.command.CommandFactory;
import device.command.PacketFormatter;
import app.settings.WatchConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each instance holds one BleGattController at a time in gattController. resetConnection replaces
 * it, and every replacement is built with the same bleCallback, so GATT events from each
 * controller this object creates land in the same callback methods below.
 */
public class NormalModeController implements DeviceController {
    /**
     * Application context taken in the constructor. It is passed to the first BleGattController
     * and to each one that resetConnection builds.
     */
    public Context mContext;
    /**
     * Set in the constructor and replaced on each resetConnection. The runnables and callbacks
     * read this field when they run, not when they are created, so after a reset they act on the
     * new controller.
     */
    public BleGattController gattController;
    /**
     * Handler and thread that run enableNotificationRunnable away from the callback thread.
     * onCharacteristicRead creates both after each successful pair-key read that has the flag set,
     * and onDescriptorWritten and resetConnection quit the thread. onBonded and
     * onDescriptorWritten use them without a null check, so they rely on onCharacteristicRead
     * having run first.
     */
    public Handler subscribeHandler;
    public HandlerThread subscribeThread;
    /**
     * Handler and thread that run reconnectRunnable. scheduleReconnect quits any previous thread
     * and starts a new one; stopReconnect removes the queued run and quits the thread.
     */
    public Handler reconnectHandler;
    public HandlerThread reconnectThread;
    /**
     * Watch address last given to scheduleReconnect. Every reconnect attempt reads it again, so a
     * new scheduleReconnect with another address redirects the loop.
     */
    public String address;
    /**
     * One lock object per listener list. Add, remove and notify for the same list all synchronize
     * on that list's lock, so a registration change from another thread waits until a running
     * dispatch on that list finishes. Lists for different codes stay independent of each other.
     */
    public final Object connectionStatusLock = new Object();
    public final Object objectListenerLock = new Object();
    public final Object createConnectionLock = new Object();
    public final Object systemStatusLock = new Object();
    public final Object systemEventLock = new Object();
    public final Object setTimeConfigLock = new Object();
    public final Object setAppConfigLock = new Object();
    public final Object readAppConfigLock = new Object();
    public final Object setWorldClockLock = new Object();
    public final Object readWorldClockLock = new Object();
    public final Object setCalendarLock = new Object();
    public final Object readCalendarLock = new Object();
    public final Object readBatteryInfoLock = new Object();
    public final Object setSystemConfigLock = new Object();
    public final Object readSystemConfigLock = new Object();
    public final Object readAnalyticLock = new Object();
    public final Object setGoalLock = new Object();
    public final Object readGoalLock = new Object();
    public final Object readActivityLock = new Object();
    public final Object readSystemAttributeLock = new Object();
    public final Object writeSystemAttributeLock = new Object();
    public final Object triggerBehaviorLock = new Object();
    public final Object setPingLock = new Object();
    public final Object clearConnectionLock = new Object();
    public final Object switchDfuLock = new Object();
    public final Object softResetLock = new Object();
    public final Object batteryDebugLock = new Object();
    public final Object productionTestLock = new Object();
    /**
     * Read at the start of each reconnect run. When it is false the run returns without reposting
     * itself, which ends the loop.
     */
    public boolean autoRetryEnabled = true;
    /**
     * True from a connected-state callback with status 0 until a disconnect, an error or
     * resetConnection. readPairKey and enableNotificationRunnable do nothing while it is false.
     */
    public boolean connected = false;
    /**
     * Keeps a repeated connected callback from starting a second service discovery on the same
     * connection. It is set when discovery succeeds and cleared by resetConnection, and also by
     * scheduleReconnect when localEandA is true.
     */
    public boolean serviceDiscovered = false;
    public boolean pairKeyReadStarted = false;
    /**
     * Set by the first successful pair-key read on a connection, so onBondChanged and
     * pairKeyMissing are decided once. Later rereads only drive the retry or start subscribing.
     */
    public boolean pairKeyRead = false;
    /**
     * Set by a successful descriptor write, which is the last setup step. isReady needs it
     * together with connected. While it is set, a clean disconnect callback neither resets the
     * link nor reports ConnectWatchFailed; that callback then clears it.
     */
    public boolean closing = false;
    /**
     * Holds the inverse of the pair flag from the first successful read and is passed to
     * onConnected. Example: a first read with the flag clear sets it to true, and it stays true
     * after a reread finds the flag set.
     */
    public boolean pairKeyMissing = false;
    /**
     * Bound to the main looper. onDescriptorWritten uses it to run stopReconnect on the main
     * thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler() with no argument binds to the looper of the thread that constructs this object.
     * Construction must therefore happen on a thread that has a Looper, or the Handler constructor
     * throws.
     */
    public Handler connectTimeoutHandler = new Handler();
    /**
     * Copy-on-write lists: iteration walks a snapshot, so a listener may add or remove listeners
     * during a callback without a ConcurrentModificationException.
     */
    public List<BooleanListener> connectionStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Receive each raw packet that completes a message, after the typed listeners for that message
     * have run.
     */
    public List<ByteArrayListener> objectListeners = new CopyOnWriteArrayList<>();
    /**
     * Receive setup progress through onBondChanged, onDisconnected and onConnected, and failures
     * through onError with a ConnectError and a status value.
     */
    public List<ConnectionCallback> createConnectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Both senders in this class cast it to CommandBuilder. Assigning any other CommandFactory
     * would make setSystemConfig and the code-2 reply throw ClassCastException.
     */
    public CommandFactory protocol = CommandBuilder.instance;
    /**
     * Per-code lists, filled by addCommandListener and read by notifyCommandListener; the command
     * code chooses the list. Codes 3, 4, 6, 8, 15, 18, 22, 33, 34, 35, 112 and 113 use plain
     * EntryListener and receive the BaseObj reply as it is.
     */
    public List<SysStsListener> systemStatusListeners = new CopyOnWriteArrayList<>();
    public List<SysEventListener> systemEventListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setTimeConfigListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setAppConfigListeners = new CopyOnWriteArrayList<>();
    public List<AppCfgListener> readAppConfigListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setWorldClockListeners = new CopyOnWriteArrayList<>();
    public List<WorldClockListener> readWorldClockListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setCalendarListeners = new CopyOnWriteArrayList<>();
    public List<CalEntryListener> readCalendarListeners = new CopyOnWriteArrayList<>();
    public List<BatteryListener> readBatteryInfoListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setSystemConfigListeners = new CopyOnWriteArrayList<>();
    public List<SysCfgListener> readSystemConfigListeners = new CopyOnWriteArrayList<>();
    public List<AnaEntryListener> readAnalyticListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setGoalListeners = new CopyOnWriteArrayList<>();
    public List<GoalEntryListener> readGoalListeners = new CopyOnWriteArrayList<>();
    public List<ActEntryListener> readActivityListeners = new CopyOnWriteArrayList<>();
    public List<SysAttListener> readSystemAttributeListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> writeSystemAttributeListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> triggerBehaviorListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> setPingListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> clearConnectionListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> switchDfuListeners = new CopyOnWriteArrayList<>();
    public List<EntryListener> softResetListeners = new CopyOnWriteArrayList<>();
    public List<BatteryListener> batteryDebugListeners = new CopyOnWriteArrayList<>();
    public List<ProdTestListener> productionTestListeners = new CopyOnWriteArrayList<>();
    /**
     * Reassembly state that survives between onDataReceived calls: the code and last sequence
     * number of the message being built, and the bytes gathered so far. A new first packet
     * overwrites all of it, which drops any unfinished message.
     */
    public boolean multiPacket = false;
    /**
     * Set when scheduleReconnect starts a loop and left alone by the attempts, so each attempt
     * measures the time since the loop began, not since the previous attempt.
     */
    public long lastReconnectTime = -1L;
    public byte packetSequence;
    public byte commandCode;
    public byte[] multiPacketBuffer;
    /**
     * Runs on the subscribe thread. When the controller is missing or the link is down it does
     * nothing and is not reposted. Subscribing then stays stopped until a later pair-key read,
     * bond event or failed descriptor write posts it again.
     */
    public Runnable enableNotificationRunnable = () -> {
        BleGattController controller = gattController;
        if (controller != null && connected) {
            WorkMode workMode = controller.sessionListener;
            // sessionListener holds the controller's WorkMode. A missing mode, adapter or GATT
            // client only produces a log line, and no error is reported to the connection
            // listeners.
            if (workMode != null && controller.bluetoothAdapter != null && controller.gatt != null) {
                int ordinal = workMode.ordinal();
                // Modes 0 and 1 wait for bonding first; modes 2 and 3 subscribe directly.
                if (ordinal != 0 && ordinal != 1) {
                    // Ordinals above 3 match neither branch and do nothing.
                    if (ordinal == 2 || ordinal == 3) {
                        // Looks up the characteristic named by notifyUuid. If the watch lacks it,
                        // or lacks the descriptor below, only a log line is written; no connection
                        // listener hears about it, so setup stops here until a reset.
                        BluetoothGattCharacteristic characteristic = controller.findCharacteristic(controller.notifyUuid);
                        if (characteristic == null) {
                            Log.e("BLEGatt",
                                    "setCharacteristicNotification() --> GattCharacteristic UUID is not supported by watch");
                        } else {
                            // Write type 1 is BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE.
                            characteristic.setWriteType(1);
                            // This only enables delivery on the Android side. The watch starts
                            // sending once the client configuration descriptor below has been
                            // written.
                            controller.gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(WatchConfig.INSTANCE.notificationDescriptorUuid));
                            if (descriptor == null) {
                                Log.e("BLEGatt",
                                        "setCharacteristicNotification() --> GattDescriptor UUID is not supported by watch");
                            } else {
                                // The outcome comes back through onDescriptorWritten, which
                                // finishes setup on success and reposts this runnable 1 s later on
                                // failure.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                controller.gatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                } else if (controller.gatt.getDevice().getBondState() == 12) {
                    // Already bonded: instead of this runnable, the controller's own
                    // enableNotificationsRunnable runs 3 s later on the controller's main handler.
                    controller.mainHandler.postDelayed(controller.enableNotificationsRunnable, 3000L);
                } else {
                    // Not bonded: bonding is started here, and onBonded reposts this runnable 5 s
                    // after the bond completes.
                    controller.createBond();
                }
            } else {
                Log.e("BLEGatt", "setCharacteristicNotification() --> BleGattController not initialized");
            }
        }

    };
    /**
     * Resets the link first, then reports CreateConnectionTimeout with -1 to each connection
     * listener. resetConnection and a successful descriptor write both remove it from
     * connectTimeoutHandler, so it fires only for a setup that neither finished nor was reset.
     */
    public Runnable connectTimeoutRunnable = () -> {
        resetConnection();
        // createConnectionLock is held while the listeners run, so add and remove calls from other
        // threads wait until every listener has been told.
        synchronized (createConnectionLock) {
            if (createConnectionListeners != null) {
                for (ConnectionCallback listener : createConnectionListeners) {
                    if (listener == null) continue;
                    listener.onError(ConnectError.CreateConnectionTimeout, -1);
                }
            }
        }
    };
    /**
     * Runs on the reconnect thread and reposts itself after each attempt. Attempts keep coming
     * until stopReconnect removes it, autoRetryEnabled turns false, or scheduleReconnect starts a
     * new loop.
     */
    public Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoRetryEnabled) {
                String.format("ReconnectRunnable skip -  mEnableAutoRetry=%s", autoRetryEnabled);
                return;
            }

            // Measured from lastReconnectTime, the moment the loop was started, so the period
            // widens once per loop and never narrows while that loop runs.
            boolean habOneHourLost = System.currentTimeMillis() - lastReconnectTime > 3600000;
            // Each attempt starts from a fresh BleGattController, because resetConnection replaces
            // it before connect runs.
            resetConnection();
            // Connects the fresh controller. The result arrives later in onConnectionStateChanged
            // on bleCallback.
            gattController.connect(address);
            // Example: 40 minutes into the loop, 2,400,000 ms is not above 3,600,000, so the next
            // attempt comes 30,000 ms later. At 70 minutes, 4,200,000 is above it and the gap
            // becomes 45,000 ms.
            int retryPeriod = habOneHourLost ? 45000 : 30000;
            String.format("mReconnectRunnable.retryPeriod(ms) = %s", retryPeriod);
            // The next run resets the link unconditionally. Each attempt therefore has 30 s, or 45
            // s, to reach a successful descriptor write, which stops the loop, before it is torn
            // down and retried.
            reconnectHandler.postDelayed(reconnectRunnable, retryPeriod);
        }
    };
    /**
     * Receives every GATT event from the controller built with it. Each method either moves setup
     * to its next step or tears it down with resetConnection and a ConnectError.
     */
    public BleGattListener bleCallback = new BleGattListener() {
        @Override
        public void onConnectionStateChanged(int errStatus, int connectionState, boolean connecting) {
            if (errStatus == 0) {
                // State 2 is BluetoothProfile.STATE_CONNECTED. Every other state that arrives with
                // status 0 is handled as a disconnect.
                if (connectionState == 2) {
                    connected = true;
                } else {
                    connected = false;
                    // A disconnect before setup finished counts as a failure: the link is reset
                    // and each listener gets ConnectWatchFailed with errStatus, which is 0 on this
                    // path.
                    if (!closing) {
                        resetConnection();
                        synchronized (createConnectionLock) {
                            if (createConnectionListeners != null) {
                                for (ConnectionCallback listener : createConnectionListeners) {
                                    if (listener == null) continue;
                                    listener.onError(ConnectError.ConnectWatchFailed, errStatus);
                                }
                            }
                        }
                    }

                    // Cleared whether or not the disconnect was expected. isReady turns false, and
                    // the next disconnect counts as a failure again.
                    closing = false;
                }

                // Discovery starts at most once per connection, and its result arrives in
                // onServicesDiscovered.
                if (connected && !serviceDiscovered) {
                    // initialized and gatt are checked separately. Either one missing only logs,
                    // and discovery never starts until a later reset.
                    if (!gattController.initialized) {
                        Log.e("BLEGatt", "startDiscoverService() --> BleGattController not initialized");
                    } else {
                        BluetoothGatt gatt = gattController.gatt;
                        if (gatt == null) {
                            Log.e("BLEGatt", "startDiscoverService() --> Gatt connection not initialized");
                        } else {
                            gatt.discoverServices();
                        }
                    }
                }
            } else {
                // Nonzero status: the link is reset and listeners get ConnectWatchFailed with -1
                // instead of the actual status.
                resetConnection();
                synchronized (createConnectionLock) {
                    if (createConnectionListeners != null) {
                        for (ConnectionCallback listener : createConnectionListeners) {
                            if (listener == null) continue;
                            listener.onError(ConnectError.ConnectWatchFailed, -1);
                        }
                    }
                }
            }

            // Runs after every state callback, failures included, so status listeners always hear
            // the current value. When a failure arrives while connected was true, the disconnect
            // inside resetConnection has already reported false, so listeners hear false twice.
            synchronized (connectionStatusLock) {
                if (connectionStatusListeners != null) {
                    for (BooleanListener listener : connectionStatusListeners) {
                        if (listener == null) continue;
                        listener.onChanged(connected);
                    }
                }
            }

        }

        @Override
        public void onServicesDiscovered(boolean connectionStatus) {
            if (connectionStatus) {
                // Set before the read starts, so a repeated connected callback during the read
                // does not restart discovery.
                serviceDiscovered = true;
                readPairKey();
            } else {
                resetConnection();
                synchronized (createConnectionLock) {
                    if (createConnectionListeners != null) {
                        for (ConnectionCallback listener : createConnectionListeners) {
                            if (listener == null) continue;
                            listener.onError(ConnectError.ServiceDiscoverFailed, -1);
                        }
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead(boolean nfcAttrib, boolean pairFlags) {
            String.format("onPairKeyCharacteristicReadResult(%s, %s)", nfcAttrib, pairFlags);
            // Only the first successful read on a connection reports onBondChanged and fixes
            // pairKeyMissing.
            if (nfcAttrib && !pairKeyRead) {
                // XOR with true is logical NOT.
                pairKeyMissing = pairFlags ^ true;
                pairKeyRead = true;
                synchronized (createConnectionLock) {
                    if (createConnectionListeners != null) {
                        for (ConnectionCallback listener : createConnectionListeners) {
                            if (listener == null) continue;
                            listener.onBondChanged(pairFlags);
                        }
                    }
                }
            }

            // Example: reads returning (true, false) and then (true, true) report
            // onBondChanged(false) once, set pairKeyMissing to true, read again, and start
            // subscribing on the second read.
            if (nfcAttrib) {
                if (pairFlags) {
                    // A new subscribe thread is made for each successful read that has the flag
                    // set. enableNotificationRunnable runs on it, away from the callback thread.
                    subscribeThread = new HandlerThread("SubScribeThread");
                    subscribeThread.start();
                    subscribeHandler = new Handler(subscribeThread.getLooper());
                    subscribeHandler.post(enableNotificationRunnable);
                    synchronized (createConnectionListeners) {
                        if (createConnectionListeners != null) {
                            for (ConnectionCallback listener : createConnectionListeners) {
                                if (listener == null) continue;
                                // Each connection listener gets onDisconnected at this point,
                                // after the subscribe step is queued and before notifications are
                                // enabled.
                                listener.onDisconnected();
                            }
                        }
                    }
                } else {
                    // Flag clear: read again. No retry count is kept, so rereads continue until
                    // the flag is set, a read fails, or the link is reset.
                    readPairKey();
                }
            } else {
                // A failed read, or a missing characteristic, resets the link and reports
                // ReadPairKeyFailed with -1.
                resetConnection();
                synchronized (createConnectionLock) {
                    if (createConnectionListeners != null) {
                        for (ConnectionCallback listener : createConnectionListeners) {
                            if (listener == null) continue;
                            listener.onError(ConnectError.ReadPairKeyFailed, -1);
                        }
                    }
                }
            }

        }

        @Override
        public void onBonded() {
            // Only while the subscribe thread still runs. After a successful descriptor write or a
            // reset the thread has been quit, and nothing is posted.
            if (subscribeThread.isAlive()) {
                subscribeHandler.postDelayed(enableNotificationRunnable, 5000L);
            }

        }

        @Override
        public void onDataReceived(byte[] msg) {
            // Null packets, packets shorter than 2 bytes, and packets whose byte 0 is -1 (0xFF)
            // are not dispatched.
            if (msg != null && msg.length >= 2 && msg[0] != -1) {
                boolean onBufferTimeout = true;
                // Masking with 127 keeps the low 7 bits, so sequences run from 0 to 127 and the
                // high bit of byte 1 is ignored.
                byte sequence = (byte) (msg[0] & 127);
                byte commandCode = (byte) (msg[1] & 127);
                // -128 is 0x80: sequence 0 with the last-packet bit set, a complete single-packet
                // message. Its state replaces any unfinished message.
                if (msg[0] == -128) {
                    multiPacket = false;
                    multiPacketBuffer = msg;
                    packetSequence = sequence;
                    NormalModeController.this.commandCode = commandCode;
                } else if (msg[0] == 0) {
                    onBufferTimeout = false;
                    multiPacket = true;
                    multiPacketBuffer = msg;
                    packetSequence = sequence;
                    NormalModeController.this.commandCode = commandCode;
                } else {
                    // The high bit marks the last packet of a message.
                    if ((msg[0] & ~0x7f) != 0) {
                        multiPacket = false;
                    } else {
                        multiPacket = true;
                        onBufferTimeout = false;
                    }

                    // A continuation packet must follow the previous sequence exactly, and the
                    // whole packet, header included, is passed to ByteUtils.concat with the
                    // buffer. Example: 0x00, 0x01, 0x82 are sequences 0, 1 and 2 with the last one
                    // flagged, so the third packet completes the message. An out-of-order packet
                    // is not appended, but if it carries the last-packet bit the message is still
                    // dispatched with what was buffered.
                    if (sequence == packetSequence + 1) {
                        packetSequence = sequence;
                        multiPacketBuffer = ByteUtils.concat(multiPacketBuffer, msg);
                    } else {
                        Log.e("NormalModeController", "onCharacteristicChanged.WrongSequence = " + sequence);
                    }
                }

                String.format(".State(Multi=%s, Seq=%d, Cmd=%d=%s, Len=%d)", multiPacket, packetSequence, NormalModeController.this.commandCode, BaseObj.commandName(NormalModeController.this.commandCode), multiPacketBuffer == null ? 0 : multiPacketBuffer.length);
                // Message not complete: the state is kept and the next packet continues it.
                if (!onBufferTimeout) {
                    return;
                }

                // object starts as an empty BaseObj, which stays in place for codes that have no
                // parser here.
                byte command = NormalModeController.this.commandCode;
                byte[] packet = multiPacketBuffer;
                BaseObj object = new BaseObj();
                BaseObj response;
                try {
                    // Each code with a parser builds its typed object, and notifyCommandListener
                    // casts it back to the same type. A code's parser and its listener type must
                    // therefore stay paired.
                    switch (command) {
                        case 1:
                            object = (SysStatus) new StatusReadParser().parse(packet);
                            break;
                        case 2:
                            object = (SysEvent) new SystemEventReader().readMessage(packet);
                            break;
                        case 3:
                            // Codes 3, 4, 6, 8, 15, 18, 22, 33, 34, 35, 112 and 113 all follow
                            // this pattern. The packet becomes a BaseObj. If it reports success,
                            // the packet goes through PacketFormatter.formatFromReceive, and the
                            // BaseObj's own command must equal the case, or its error code is set
                            // to -1. A failed reply only logs its error code. The BaseObj is
                            // handed on in every outcome.
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 3) {
                                    Log.e("CMD.TimeConfig.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.TimeConfig.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 4:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 4) {
                                    Log.e("CMD.AppConfig.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.AppConfig.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 5:
                            object = (AppConfigEntry) new AppConfigReadParser().parse(packet);
                            break;
                        case 6:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 6) {
                                    Log.e("CMD.WorldClock.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.WorldClock.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 7:
                            object = (WorldClockList) new WorldClockReader().readMessage(packet);
                            break;
                        case 8:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 8) {
                                    Log.e("CMD.Calendar.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Calendar.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 9:
                            object = (CalendarEntry) new CalendarSetParser().parse(packet);
                            break;
                        // These codes have no parser here. The empty BaseObj is passed on,
                        // notifyCommandListener finds no list for the code and logs, and only the
                        // raw listeners see the packet.
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                            break;
                        case 14:
                            object = (BatteryInfo) new BatteryInfoParser().parse(packet);
                            break;
                        case 15:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 15) {
                                    Log.e("CMD.Sys.Config.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.Config.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 16:
                            object = (SysConfig) new ConfigReadParser().parse(packet);
                            break;
                        case 17:
                            object = (AnalyticsEntry) new AnalyticParser().parse(packet);
                            break;
                        case 18:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 18) {
                                    Log.e("CMD.Goal.Set", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Goal.Set", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 19:
                            object = (GoalEntry) new GoalReadParser().parse(packet);
                            break;
                        case 20:
                            object = (ActivityEntry) new ActivityReadParser().parse(packet);
                            break;
                        case 21:
                            object = (SysAttribute) new AttributeReadParser().parse(packet);
                            break;
                        case 22:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 22) {
                                    Log.e("CMD.Sys.Attribute.Write", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.Attribute.Write", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 33:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 33) {
                                    Log.e("CMD.Sys.Trigger", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.Trigger", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 34:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 34) {
                                    Log.e("CMD.Sys.SetPing", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.SetPing", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 35:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 35) {
                                    Log.e("CMD.Sys.ClearCon", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.ClearCon", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 112:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 112) {
                                    Log.e("CMD.Sys.SwitchDfu", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.SwitchDfu", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 113:
                            response = new BaseObj(packet);
                            if (response.success) {
                                PacketFormatter.instance.formatFromReceive(packet);
                                if (response.command != 113) {
                                    Log.e("CMD.Sys.SoftReset", "getObject.CodeMismatch = " + (int) response.command);
                                    response.setErrorCode((byte) -1);
                                }
                            } else {
                                Log.e("CMD.Sys.SoftReset", "getObject.ErrorCode = " + (int) response.errorCode);
                            }
                            object = response;
                            break;
                        case 114:
                            object = (BatteryInfo) new BatteryDebugParser().parse(packet);
                            break;
                        case 126:
                            object = (ProdTest) new ProdTestParser().parse(packet);
                            break;
                        // Unknown codes also keep the empty BaseObj and take the same path as the
                        // unparsed codes above.
                        default:
                            Log.e("CMD.Builder.Base", "UnknownCommand = " + (int) command);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("NormalModeController", "onDataReceived.ParseFailed = " + (int) command);
                    object = null;
                }

                String.format("getObject(%d=%s, %s) = %s", NormalModeController.this.commandCode, BaseObj.commandName(NormalModeController.this.commandCode), ByteUtils.toHex(multiPacketBuffer), String.valueOf(object));
                // Typed listeners run first, on this callback thread, before the raw listeners.
                NormalModeController.this.notifyCommandListener(NormalModeController.this.commandCode, object);
                // Raw listeners receive msg, the packet that completed the message, not the
                // assembled buffer.
                synchronized (objectListenerLock) {
                    if (objectListeners != null && objectListeners.size() > 0) {
                        for (ByteArrayListener listener : objectListeners) {
                            if (listener == null) continue;
                            listener.onData(msg);
                        }
                    }
                }
            } else {
                // Filtered packets are only converted to hex, and nothing reaches any listener.
                ByteUtils.toHex(msg);
            }

        }

        @Override
        public void onDescriptorWritten(boolean writeResult) {
            if (writeResult) {
                // Setup is done. closing makes isReady true, the connect timeout and any queued
                // subscribe run are cancelled, and the subscribe thread is quit.
                closing = true;
                connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
                subscribeHandler.removeCallbacks(enableNotificationRunnable);
                subscribeThread.quitSafely();
                // stopReconnect is posted to the main thread through mainHandler, so the reconnect
                // loop ends after this callback returns, not during it.
                mainHandler.post(() -> stopReconnect());
                // Each connection listener gets onConnected with pairKeyMissing from the first
                // pair-key read.
                List<ConnectionCallback> listeners = createConnectionListeners;
                if (listeners != null) {
                    for (ConnectionCallback listener : listeners) {
                        if (listener == null) continue;
                        listener.onConnected(pairKeyMissing);
                    }
                }
            } else {
                // A failed write retries the whole subscribe step 1 s later on the subscribe
                // thread. No retry limit is kept.
                subscribeHandler.postDelayed(enableNotificationRunnable, 1000L);
            }

        }
    };

    /**
     * Field initializers run before this body, so bleCallback already exists when the first
     * controller is built with it.
     */
    public NormalModeController(Context context) {
        mContext = context.getApplicationContext();
        WatchConfig config = WatchConfig.INSTANCE;
        // Built with the same arguments that resetConnection uses, including config.kind for two
        // parameters and WorkMode.NormalTigerMode, so the first controller and every replacement
        // match.
        gattController = new BleGattController(mContext, config.jsonSchema, config.kind, config.kind, config.locale, bleCallback, WorkMode.NormalTigerMode);
    }

    /**
     * Closes the client and clears gattController.gatt, so later calls log "not initialized"
     * instead of using the closed object. resetConnection calls it only after disconnect.
     */
    public void closeGatt() {
        // A null controller or GATT client only logs; there is nothing to release.
        if (gattController == null) {
            Log.e("NormalModeController", "closeGatt.mBleGattController.null");
        } else {
            BluetoothGatt gatt = gattController.gatt;
            if (gatt == null) {
                Log.e("BLEGatt", "closeGatt() --> Gatt connection not initialized");
            } else {
                try {
                    gatt.close();
                    // Cleared only after close returns. An NPE from close is caught and logged,
                    // and the field then keeps its old value.
                    gattController.gatt = null;
                } catch (NullPointerException e) {
                    Log.e("BLEGatt", "closeGatt() --> NPE when closing Gatt");
                }
            }
        }
    }

    /**
     * Stops the scanner, asks the GATT client to disconnect and unregisters the bond receiver, but
     * leaves the client open; closeGatt releases it. Status listeners hear false only on a change
     * from connected, so a second call reports nothing.
     */
    public void disconnect() {
        if (gattController == null) {
            Log.e("NormalModeController", "disconnect.mBleGattController.null");
        } else {
            BaseBleScanner scanner = gattController.connector;
            if (scanner != null) {
                // prepareAdapter(false, false) is called on the controller's connector before the
                // GATT disconnect, and also when no GATT client exists.
                scanner.prepareAdapter(false, false);
            }
            BluetoothGatt gatt = gattController.gatt;
            if (gatt == null) {
                Log.e("BLEGatt", "disconnect() --> Gatt connection not initialized");
            } else {
                gatt.disconnect();
                // receiverRegistered prevents a second unregister. If unregistering throws, the
                // exception is printed and the flag stays true.
                if (gattController.receiverRegistered) {
                    try {
                        gattController.context.getApplicationContext().unregisterReceiver(gattController.bondStateReceiver);
                        gattController.receiverRegistered = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // connected is cleared even when the controller or GATT client was missing, so the status
        // listeners still learn that the link is down.
        if (connected) {
            connected = false;
            synchronized (connectionStatusLock) {
                if (connectionStatusListeners != null) {
                    for (BooleanListener listener : connectionStatusListeners) {
                        if (listener == null) continue;
                        listener.onChanged(connected);
                    }
                }
            }
        }

    }

    /**
     * True only between a successful descriptor write and the next disconnect callback or reset.
     * setSystemConfig sends nothing otherwise, and scheduleReconnect without localEandA does
     * nothing while it is true.
     */
    public boolean isReady() {
        return connected && closing;
    }

    /**
     * Both steps check for null, so this can run before scheduleReconnect ever has. The quit
     * thread stays in the field until scheduleReconnect replaces it.
     */
    public void stopReconnect() {
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }

        if (reconnectThread != null) {
            reconnectThread.quitSafely();
        }

    }


    /**
     * Does nothing, and reports nothing, unless a controller exists, the link is up and the
     * controller is initialized. Otherwise the read result comes back through
     * onCharacteristicRead.
     */
    public void readPairKey() {
        if (gattController != null && connected && gattController.initialized) {
            BluetoothGattCharacteristic characteristic = gattController.findCharacteristic(gattController.readUuid);
            if (characteristic == null) {
                // A missing characteristic is reported straight to the controller's listener as a
                // failed read, which leads to ReadPairKeyFailed.
                gattController.listener.onCharacteristicRead(false, false);
            } else {
                gattController.gatt.readCharacteristic(characteristic);
            }
        }

    }

    /**
     * Synchronized on this object, so resets from the callback, reconnect and timeout paths run
     * one at a time. It tears down the current client, cancels timeout and subscribe work, clears
     * every setup flag and builds a fresh controller. It does not stop the reconnect loop.
     */
    public synchronized void resetConnection() {
        disconnect();
        closeGatt();
        gattController.disconnectAll();
        connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
        if (subscribeHandler != null) {
            subscribeHandler.removeCallbacks(enableNotificationRunnable);
        }

        if (subscribeThread != null) {
            subscribeThread.quitSafely();
        }

        // Every setup flag goes back to its initial value, so the next connection starts the chain
        // again from the connected state.
        connected = false;
        serviceDiscovered = false;
        pairKeyReadStarted = false;
        pairKeyRead = false;
        closing = false;
        pairKeyMissing = false;
        WatchConfig config = WatchConfig.INSTANCE;
        // The replacement is not connected. In the reconnect loop, reconnectRunnable calls connect
        // on it right after this returns.
        gattController = new BleGattController(mContext, config.jsonSchema, config.kind, config.kind, config.locale, bleCallback, WorkMode.NormalTigerMode);
    }

    /**
     * Starts or restarts the reconnect loop for address. It is skipped while the link is ready
     * unless localEandA is true. localEandA also clears serviceDiscovered so that discovery runs
     * again on the next connection.
     */
    public void scheduleReconnect(boolean localEandA, String address) {
        if (!isReady() || localEandA) {
            this.address = address;
            if (localEandA) {
                serviceDiscovered = false;
            }

            // The earlier loop's queued run is removed and its thread quit before a new thread
            // starts, so two loops do not keep posting at once.
            if (reconnectHandler != null) {
                reconnectHandler.removeCallbacks(reconnectRunnable);
            }

            if (reconnectThread != null) {
                reconnectThread.quitSafely();
            }

            reconnectThread = new HandlerThread("ReconnectThread");
            reconnectThread.start();
            reconnectHandler = new Handler(reconnectThread.getLooper());
            // Baseline for the one-hour check in reconnectRunnable. Restarting the loop resets it,
            // so the 30 s period applies again.
            lastReconnectTime = System.currentTimeMillis();
            // The first attempt runs at once on the new thread, without waiting a period.
            reconnectHandler.post(reconnectRunnable);
        }

    }

    /**
     * Null is rejected with a log line. Removing a listener that is not registered does nothing.
     */
    public void removeCreateConnectionListener(ConnectionCallback listener) {
        if (listener == null) {
            Log.e("NormalModeController", "removeBleCreateConnectionStatusListener Failed");
        } else {
            synchronized (createConnectionLock) {
                if (createConnectionListeners.contains(listener)) {
                    createConnectionListeners.remove(listener);
                }
            }

        }

    }

    /**
     * Null is rejected with a log line, and a listener that is already present is not added again,
     * so each listener is called at most once per event.
     */
    public void addCreateConnectionListener(ConnectionCallback listener) {
        if (listener == null) {
            Log.e("NormalModeController", "addBleCreateConnectionStatusListener Failed");
        } else {
            synchronized (createConnectionLock) {
                if (!createConnectionListeners.contains(listener)) {
                    createConnectionListeners.add(listener);
                }
            }

        }

    }

    /**
     * Same rules as the connection-listener pair: null only logs, and removing an absent listener
     * does nothing.
     */
    public void removeConnectionStatusListener(BooleanListener listener) {
        if (listener == null) {
            Log.e("NormalModeController", "removeBleConnectionStatusListener Failed");
        } else {
            synchronized (connectionStatusLock) {
                if (connectionStatusListeners.contains(listener)) {
                    connectionStatusListeners.remove(listener);
                }
            }

        }

    }

    /**
     * Null only logs, and duplicates are skipped, so a status listener hears each change once.
     */
    public void addConnectionStatusListener(BooleanListener listener) {
        if (listener == null) {
            Log.e("NormalModeController", "addBleConnectionStatusListener Failed");
        } else {
            synchronized (connectionStatusLock) {
                if (!connectionStatusListeners.contains(listener)) {
                    connectionStatusListeners.add(listener);
                }
            }

        }

    }

    /**
     * Removes listener from the list for commandCode while holding that list's lock. For codes
     * with a typed list the listener is cast first, so one of the wrong type throws
     * ClassCastException before the lock is taken. The break inside each synchronized block leaves
     * the switch after the lock is released.
     */
    public void removeCommandListener(byte commandCode, EntryListener listener) {
        ProdTestListener testListener;
        if (listener == null) {
            Log.e("NormalModeController", "removeCommandListener.NullListener");
        } else {
            // Codes 10 to 13, 23 to 32 and every other unlisted code fall to default and only log.
            switch (commandCode) {
                case 1:
                    SysStsListener sysStsListener = (SysStsListener) listener;
                    synchronized (systemStatusLock) {
                        if (!systemStatusListeners.contains(sysStsListener)) {
                            String.format("removeCommandListener.ReadSystemStatusListener.AlreadyRemoved: %s", listener);
                        } else {
                            systemStatusListeners.remove(sysStsListener);
                        }
                        break;
                    }
                case 2:
                    SysEventListener sysEventListener = (SysEventListener) listener;
                    synchronized (systemEventLock) {
                        if (!systemEventListeners.contains(sysEventListener)) {
                            String.format("removeCommandListener.OnSystemEventListener.AlreadyRemoved: %s", listener);
                        } else {
                            systemEventListeners.remove(sysEventListener);
                        }
                        break;
                    }
                case 3:
                    synchronized (setTimeConfigLock) {
                        if (!setTimeConfigListeners.contains(listener)) {
                            String.format("removeCommandListener.SetTimeConfigListener.AlreadyRemoved: %s", listener);
                        } else {
                            setTimeConfigListeners.remove(listener);
                        }
                        break;
                    }
                case 4:
                    synchronized (setAppConfigLock) {
                        if (!setAppConfigListeners.contains(listener)) {
                            String.format("removeCommandListener.SetAppConfigListener.AlreadyRemoved: %s", listener);
                        } else {
                            setAppConfigListeners.remove(listener);
                        }
                        break;
                    }
                case 5:
                    AppCfgListener cfgListener = (AppCfgListener) listener;
                    synchronized (readAppConfigLock) {
                        if (!readAppConfigListeners.contains(cfgListener)) {
                            String.format("removeCommandListener.ReadAppConfigListener.AlreadyRemoved: %s", listener);
                        } else {
                            readAppConfigListeners.remove(cfgListener);
                        }
                        break;
                    }
                case 6:
                    synchronized (setWorldClockLock) {
                        if (!setWorldClockListeners.contains(listener)) {
                            String.format("removeCommandListener.SetWorldClockListener.AlreadyRemoved: %s", listener);
                        } else {
                            setWorldClockListeners.remove(listener);
                        }
                        break;
                    }
                case 7:
                    WorldClockListener wclistener = (WorldClockListener) listener;
                    synchronized (readWorldClockLock) {
                        if (!readWorldClockListeners.contains(wclistener)) {
                            String.format("removeCommandListener.ReadWorldClockListener.AlreadyRemoved: %s", listener);
                        } else {
                            readWorldClockListeners.remove(wclistener);
                        }
                        break;
                    }
                case 8:
                    synchronized (setCalendarLock) {
                        if (!setCalendarListeners.contains(listener)) {
                            String.format("removeCommandListener.SetCalendarListener.AlreadyRemoved: %s", listener);
                        } else {
                            setCalendarListeners.remove(listener);
                        }
                        break;
                    }
                case 9:
                    CalEntryListener entryListener = (CalEntryListener) listener;
                    synchronized (readCalendarLock) {
                        if (!readCalendarListeners.contains(entryListener)) {
                            String.format("removeCommandListener.ReadCalendarListener.AlreadyRemoved: %s", listener);
                        } else {
                            readCalendarListeners.remove(entryListener);
                        }
                        break;
                    }
                case 14:
                    BatteryListener batteryListener = (BatteryListener) listener;
                    synchronized (readBatteryInfoLock) {
                        if (!readBatteryInfoListeners.contains(batteryListener)) {
                            String.format("removeCommandListener.ReadBatteryInfoListener.AlreadyRemoved: %s", listener);
                        } else {
                            readBatteryInfoListeners.remove(batteryListener);
                        }
                        break;
                    }
                case 15:
                    synchronized (setSystemConfigLock) {
                        if (!setSystemConfigListeners.contains(listener)) {
                            String.format("removeCommandListener.SetSystemConfigListener.AlreadyRemoved: %s", listener);
                        } else {
                            setSystemConfigListeners.remove(listener);
                        }
                        break;
                    }
                case 16:
                    SysCfgListener cfgListener2 = (SysCfgListener) listener;
                    synchronized (readSystemConfigLock) {
                        if (!readSystemConfigListeners.contains(cfgListener2)) {
                            String.format("removeCommandListener.ReadSystemConfigListener.AlreadyRemoved: %s", listener);
                        } else {
                            readSystemConfigListeners.remove(cfgListener2);
                        }
                        break;
                    }
                case 17:
                    AnaEntryListener entryListener2 = (AnaEntryListener) listener;
                    synchronized (readAnalyticLock) {
                        if (!readAnalyticListeners.contains(entryListener2)) {
                            String.format("removeCommandListener.ReadAnalyticEntryListener.AlreadyRemoved: %s", listener);
                        } else {
                            readAnalyticListeners.remove(entryListener2);
                        }
                        break;
                    }
                case 18:
                    synchronized (setGoalLock) {
                        if (!setGoalListeners.contains(listener)) {
                            String.format("removeCommandListener.SetGoalEntryListener.AlreadyRemoved: %s", listener);
                        } else {
                            setGoalListeners.remove(listener);
                        }
                        break;
                    }
                case 19:
                    GoalEntryListener entryListener3 = (GoalEntryListener) listener;
                    synchronized (readGoalLock) {
                        if (!readGoalListeners.contains(entryListener3)) {
                            String.format("removeCommandListener.ReadGoalEntryListener.AlreadyRemoved: %s", listener);
                        } else {
                            readGoalListeners.remove(entryListener3);
                        }
                        break;
                    }
                case 20:
                    ActEntryListener entryListener4 = (ActEntryListener) listener;
                    synchronized (readActivityLock) {
                        if (!readActivityListeners.contains(entryListener4)) {
                            String.format("removeCommandListener.ReadActivityListener.AlreadyRemoved: %s", listener);
                        } else {
                            readActivityListeners.remove(entryListener4);
                        }
                        break;
                    }
                case 21:
                    SysAttListener sysAttListener = (SysAttListener) listener;
                    synchronized (readSystemAttributeLock) {
                        if (!readSystemAttributeListeners.contains(sysAttListener)) {
                            String.format("removeCommandListener.ReadSystemAttributeListener.AlreadyRemoved: %s", listener);
                        } else {
                            readSystemAttributeListeners.remove(sysAttListener);
                        }
                        break;
                    }
                case 22:
                    synchronized (writeSystemAttributeLock) {
                        if (!writeSystemAttributeListeners.contains(listener)) {
                            String.format("removeCommandListener.WriteSystemAttributeListener.AlreadyRemoved: %s", listener);
                        } else {
                            writeSystemAttributeListeners.remove(listener);
                        }
                        break;
                    }
                case 33:
                    synchronized (triggerBehaviorLock) {
                        if (!triggerBehaviorListeners.contains(listener)) {
                            String.format("removeCommandListener.TriggerBehaviorListener.AlreadyRemoved: %s", listener);
                        } else {
                            triggerBehaviorListeners.remove(listener);
                        }
                        break;
                    }
                case 34:
                    synchronized (setPingLock) {
                        if (!setPingListeners.contains(listener)) {
                            String.format("removeCommandListener.SetPingListener.AlreadyRemoved: %s", listener);
                        } else {
                            setPingListeners.remove(listener);
                        }
                        break;
                    }
                case 35:
                    synchronized (clearConnectionLock) {
                        if (!clearConnectionListeners.contains(listener)) {
                            String.format("removeCommandListener.ClearConnectionListener.AlreadyRemoved: %s", listener);
                        } else {
                            clearConnectionListeners.remove(listener);
                        }
                        break;
                    }
                case 112:
                    synchronized (switchDfuLock) {
                        if (!switchDfuListeners.contains(listener)) {
                            String.format("removeCommandListener.SwitchToDfuModeListener.AlreadyRemoved: %s", listener);
                        } else {
                            switchDfuListeners.remove(listener);
                        }
                        break;
                    }
                case 113:
                    synchronized (softResetLock) {
                        if (!softResetListeners.contains(listener)) {
                            String.format("removeCommandListener.SoftResetListener.AlreadyRemoved: %s", listener);
                        } else {
                            softResetListeners.remove(listener);
                        }
                        break;
                    }
                case 114:
                    BatteryListener entryListener5 = (BatteryListener) listener;
                    synchronized (batteryDebugLock) {
                        if (!batteryDebugListeners.contains(entryListener5)) {
                            String.format("removeCommandListener.BatteryDebugListener.AlreadyRemoved: %s", listener);
                        } else {
                            batteryDebugListeners.remove(entryListener5);
                        }
                        break;
                    }
                case 126:
                    testListener = (ProdTestListener) listener;
                    synchronized (productionTestLock) {
                        if (!productionTestListeners.contains(testListener)) {
                            String.format("removeCommandListener.ProductionTestListener.AlreadyRemoved: %s", listener);
                        } else {
                            productionTestListeners.remove(testListener);
                        }
                        break;
                    }
                default:
                    Log.e("NormalModeController", String.format("removeCommandListener.UnknownCommand = %d", commandCode));
            }
        }

    }

    /**
     * Builds a code-15 command from systemConfig and sends it only when isReady is true. Otherwise
     * it logs and drops the request, and no listener is called. The reply comes back later through
     * onDataReceived to the code-15 listeners.
     */
    public void setSystemConfig(SysConfig systemConfig) {
        if (isReady()) {
            // No check is made that systemConfig is not null before it is passed to createCommand.
            byte[] requestData = ((CommandBuilder) protocol).createCommand((byte) 15, systemConfig);
            gattController.sendCommand(requestData);
        } else {
            Log.e("NormalModeController", "setSystemConfig.NotConnected");
        }
    }

    /**
     * Mirror of removeCommandListener: the code picks the list and its lock, typed codes cast the
     * listener first, duplicates are skipped, and unlisted codes only log. A listener added here
     * hears every reply with its code, because replies are not matched to the request that caused
     * them.
     */
    public void addCommandListener(byte commandCode, EntryListener listener) {
        EntryListener entryListener;
        ProdTestListener testListener;
        if (listener == null) {
            Log.e("NormalModeController", "addCommandListener.NullListener");
        } else {
            // Codes with their own listener type are 1, 2, 5, 7, 9, 14, 16, 17, 19, 20, 21, 114
            // and 126; passing a listener of another type for one of them throws
            // ClassCastException.
            switch (commandCode) {
                case 1:

                    SysStsListener sysStsListener = (SysStsListener) listener;
                    synchronized (systemStatusLock) {
                        if (systemStatusListeners.contains(sysStsListener)) {
                            String.format("addCommandListener.ReadSystemStatusListener.AlreadyContained: %s", listener);
                        } else {
                            systemStatusListeners.add(sysStsListener);
                        }
                        break;
                    }
                case 2:
                    SysEventListener sysEventListener = (SysEventListener) listener;
                    synchronized (systemEventLock) {
                        if (systemEventListeners.contains(sysEventListener)) {
                            String.format("addCommandListener.OnSystemEventListener.AlreadyContained: %s", listener);
                        } else {
                            systemEventListeners.add(sysEventListener);
                        }
                        break;
                    }
                case 3:
                    synchronized (setTimeConfigLock) {
                        if (setTimeConfigListeners.contains(listener)) {
                            String.format("addCommandListener.SetTimeConfigListener.AlreadyContained: %s", listener);
                        } else {
                            setTimeConfigListeners.add(listener);
                        }
                        break;
                    }
                case 4:
                    synchronized (setAppConfigLock) {
                        if (setAppConfigListeners.contains(listener)) {
                            String.format("addCommandListener.SetAppConfigListener.AlreadyContained: %s", listener);
                        } else {
                            setAppConfigListeners.add(listener);
                        }
                        break;
                    }
                case 5:
                    AppCfgListener listener1 = (AppCfgListener) listener;
                    synchronized (readAppConfigLock) {
                        if (readAppConfigListeners.contains(listener1)) {
                            String.format("addCommandListener.ReadAppConfigListener.AlreadyContained: %s", listener);
                        } else {
                            readAppConfigListeners.add(listener1);
                        }
                        break;
                    }

                case 6:
                    synchronized (setWorldClockLock) {
                        if (setWorldClockListeners.contains(listener)) {
                            String.format("addCommandListener.SetWorldClockListener.AlreadyContained: %s", listener);
                        } else {
                            setWorldClockListeners.add(listener);
                        }
                        break;
                    }


                case 7:
                    WorldClockListener wcSysListener = (WorldClockListener) listener;
                    synchronized (readWorldClockLock) {
                        if (readWorldClockListeners.contains(wcSysListener)) {
                            String.format("addCommandListener.ReadWorldClockListener.AlreadyContained: %s", listener);
                        } else {
                            readWorldClockListeners.add(wcSysListener);
                        }
                        break;
                    }

                case 8:
                    synchronized (setCalendarLock) {
                        if (setCalendarListeners.contains(listener)) {
                            String.format("addCommandListener.SetCalendarListener.AlreadyContained: %s", listener);
                        } else {
                            setCalendarListeners.add(listener);
                        }
                        break;
                    }


                case 9:
                    CalEntryListener calAppListener = (CalEntryListener) listener;
                    synchronized (readCalendarLock) {
                        if (readCalendarListeners.contains(calAppListener)) {
                            String.format("addCommandListener.ReadCalendarListener.AlreadyContained: %s", listener);
                        } else {
                            readCalendarListeners.add(calAppListener);
                        }
                        break;
                    }

                case 14:
                    BatteryListener batteryListener = (BatteryListener) listener;
                    synchronized (readBatteryInfoLock) {
                        if (readBatteryInfoListeners.contains(batteryListener)) {
                            String.format("addCommandListener.ReadBatteryInfoListener.AlreadyContained: %s", listener);
                        } else {
                            readBatteryInfoListeners.add(batteryListener);
                        }
                        break;
                    }


                case 15:
                    synchronized (setSystemConfigLock) {
                        if (setSystemConfigListeners.contains(listener)) {
                            String.format("addCommandListener.SetSystemConfigListener.AlreadyContained: %s", listener);
                        } else {
                            setSystemConfigListeners.add(listener);
                        }
                        break;
                    }


                case 16:

                    SysCfgListener cfgListener = (SysCfgListener) listener;
                    synchronized (readSystemConfigLock) {
                        if (readSystemConfigListeners.contains(cfgListener)) {
                            String.format("addCommandListener.ReadSystemConfigListener.AlreadyContained: %s", listener);
                        } else {
                            readSystemConfigListeners.add(cfgListener);
                        }
                        break;
                    }


                case 17:
                    entryListener = (AnaEntryListener) listener;
                    AnaEntryListener sysAnalyticsListener = (AnaEntryListener) entryListener;
                    synchronized (readAnalyticLock) {
                        if (readAnalyticListeners.contains(sysAnalyticsListener)) {
                            String.format("addCommandListener.ReadAnalyticEntryListener.AlreadyContained: %s", listener);
                        } else {
                            readAnalyticListeners.add(sysAnalyticsListener);
                        }
                        break;
                    }


                case 18:
                    synchronized (setGoalLock) {
                        if (setGoalListeners.contains(listener)) {
                            String.format("addCommandListener.SetGoalEntryListener.AlreadyContained: %s", listener);
                        } else {
                            setGoalListeners.add(listener);
                        }
                        break;
                    }

                case 19:
                    GoalEntryListener goalEntryListener = (GoalEntryListener) listener;
                    synchronized (readGoalLock) {
                        if (readGoalListeners.contains(goalEntryListener)) {
                            String.format("addCommandListener.ReadGoalEntryListener.AlreadyContained: %s", listener);
                        } else {
                            readGoalListeners.add(goalEntryListener);
                        }
                        break;
                    }


                case 20:
                    ActEntryListener sysActivityListener = (ActEntryListener) listener;
                    synchronized (readActivityLock) {
                        if (readActivityListeners.contains(sysActivityListener)) {
                            String.format("addCommandListener.ReadActivityListener.AlreadyContained: %s", listener);
                        } else {
                            readActivityListeners.add(sysActivityListener);
                        }
                        break;
                    }


                case 21:
                    SysAttListener sysListener = (SysAttListener) listener;
                    synchronized (readSystemAttributeLock) {
                        if (readSystemAttributeListeners.contains(sysListener)) {
                            String.format("addCommandListener.ReadSystemAttributeListener.AlreadyContained: %s", listener);
                        } else {
                            readSystemAttributeListeners.add(sysListener);
                        }
                        break;
                    }


                case 22:
                    synchronized (writeSystemAttributeLock) {
                        if (writeSystemAttributeListeners.contains(listener)) {
                            String.format("addCommandListener.WriteSystemAttributeListener.AlreadyContained: %s", listener);
                        } else {
                            writeSystemAttributeListeners.add(listener);
                        }
                        break;
                    }


                case 33:
                    synchronized (triggerBehaviorLock) {
                        if (triggerBehaviorListeners.contains(listener)) {
                            String.format("addCommandListener.TriggerBehaviorListener.AlreadyContained: %s", listener);
                        } else {
                            triggerBehaviorListeners.add(listener);
                        }
                        break;
                    }

                case 34:
                    synchronized (setPingLock) {
                        if (setPingListeners.contains(listener)) {
                            String.format("addCommandListener.SetPingListener.AlreadyContained: %s", listener);
                        } else {
                            setPingListeners.add(listener);
                        }
                        break;
                    }


                case 35:
                    synchronized (clearConnectionLock) {
                        if (clearConnectionListeners.contains(listener)) {
                            String.format("addCommandListener.ClearConnectionListener.AlreadyContained: %s", listener);
                        } else {
                            clearConnectionListeners.add(listener);
                        }
                        break;
                    }


                case 112:
                    synchronized (switchDfuLock) {
                        if (switchDfuListeners.contains(listener)) {
                            String.format("addCommandListener.SwitchToDfuModeListener.AlreadyContained: %s", listener);
                        } else {
                            switchDfuListeners.add(listener);
                        }
                        break;
                    }


                case 113:
                    synchronized (softResetLock) {
                        if (softResetListeners.contains(listener)) {
                            String.format("addCommandListener.SoftResetListener.AlreadyContained: %s", listener);
                        } else {
                            softResetListeners.add(listener);
                        }
                        break;
                    }


                case 114:
                    entryListener = (BatteryListener) listener;
                    BatteryListener batteryDebugListener = (BatteryListener) entryListener;
                    synchronized (batteryDebugLock) {
                        if (batteryDebugListeners.contains(batteryDebugListener)) {
                            String.format("addCommandListener.BatteryDebugListener.AlreadyContained: %s", listener);
                        } else {
                            batteryDebugListeners.add(batteryDebugListener);
                        }
                        break;
                    }

                case 126:
                    testListener = (ProdTestListener) listener;
                    synchronized (productionTestLock) {
                        if (productionTestListeners.contains(testListener)) {
                            String.format("addCommandListener.ProductionTestListener.AlreadyContained: %s", listener);
                        } else {
                            productionTestListeners.add(testListener);
                        }
                        break;
                    }


                default:
                    Log.e("NormalModeController", String.format("addCommandListener.UnknownCommand = %d", commandCode));

            }

        }

    }

    /**
     * Casts obj to the type onDataReceived built for the code. Listeners run on the calling thread
     * while that list's lock is held. add rejects null, so entries are not null-checked here. The
     * lists are copy-on-write, so a listener may add or remove listeners for the same code from
     * inside onReceive; the loop goes on over the list as it was when it started.
     */
    public final void notifyCommandListener(byte commandCode, BaseObj obj) {
        // A null object means parsing failed. No typed listener is called, though onDataReceived
        // still feeds the raw listeners afterwards.
        if (obj == null) {
            Log.e("NormalModeController", "notifyCommandListener.NullCommandObject");
            return;
        }
        // The cast in each typed case matches the object that onDataReceived built for that code.
        // The break inside each synchronized block exits the switch after the lock is released.
        switch (commandCode) {
            case 1:
                SysStatus sysStatus = (SysStatus) obj;
                synchronized (systemStatusLock) {
                    if (systemStatusListeners != null && systemStatusListeners.size() > 0) {
                        for (SysStsListener listener : systemStatusListeners) {
                            listener.onReceive(sysStatus);
                        }
                    }
                    break;
                }


            case 2:
                SysEvent baseEvent = (SysEvent) obj;
                if (baseEvent.success) {
                    // For code 2 with success set, a code-2 command with no payload is sent back
                    // through the controller before the event listeners run. This send does not
                    // check isReady.
                    byte[] requestData = ((CommandBuilder) protocol).createCommand((byte) 2, null);
                    gattController.sendCommand(requestData);
                }
                synchronized (systemEventLock) {
                    if (systemEventListeners != null && systemEventListeners.size() > 0) {
                        for (SysEventListener listener : systemEventListeners) {
                            listener.onReceive(baseEvent);
                        }
                    }
                    break;
                }


            // Code 3 and the other plain-entry codes pass the BaseObj reply unchanged. Listeners
            // read success and errorCode from it, including the -1 set on a code mismatch.
            case 3:
                synchronized (setTimeConfigLock) {
                    if (setTimeConfigListeners != null && setTimeConfigListeners.size() > 0) {
                        for (EntryListener listener : setTimeConfigListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 4:
                synchronized (setAppConfigLock) {
                    if (setAppConfigListeners != null && setAppConfigListeners.size() > 0) {
                        for (EntryListener listener : setAppConfigListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 5:
                AppConfigEntry cfg = (AppConfigEntry) obj;
                synchronized (readAppConfigLock) {
                    if (readAppConfigListeners != null && readAppConfigListeners.size() > 0) {
                        for (AppCfgListener listener : readAppConfigListeners) {
                            listener.onReceive(cfg);
                        }
                    }
                    break;
                }


            case 6:
                synchronized (setWorldClockLock) {
                    if (setWorldClockListeners != null && setWorldClockListeners.size() > 0) {
                        for (EntryListener listener : setWorldClockListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 7:
                WorldClockList clockList = (WorldClockList) obj;
                synchronized (readWorldClockLock) {
                    if (readWorldClockListeners != null && readWorldClockListeners.size() > 0) {
                        for (WorldClockListener listener : readWorldClockListeners) {
                            listener.onReceive(clockList);
                        }
                    }
                    break;
                }


            case 8:
                synchronized (setCalendarLock) {
                    if (setCalendarListeners != null && setCalendarListeners.size() > 0) {
                        for (EntryListener listener : setCalendarListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 9:
                CalendarEntry calAppEntry = (CalendarEntry) obj;
                synchronized (readCalendarLock) {
                    if (readCalendarListeners != null && readCalendarListeners.size() > 0) {
                        for (EntryListener listener : readCalendarListeners) {
                            listener.onReceive(calAppEntry);
                        }
                    }
                    break;
                }

            case 14:
                BatteryInfo batInfo = (BatteryInfo) obj;
                synchronized (readBatteryInfoLock) {
                    if (readBatteryInfoListeners != null && readBatteryInfoListeners.size() > 0) {
                        for (BatteryListener listener : readBatteryInfoListeners) {
                            listener.onReceive(batInfo);
                        }
                    }
                    break;
                }


            case 15:
                synchronized (setSystemConfigLock) {
                    if (setSystemConfigListeners != null && setSystemConfigListeners.size() > 0) {
                        for (EntryListener listener : setSystemConfigListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 16:
                SysConfig sysConfig = (SysConfig) obj;
                synchronized (readSystemConfigLock) {
                    if (readSystemConfigListeners != null && readSystemConfigListeners.size() > 0) {
                        for (SysCfgListener listener : readSystemConfigListeners) {
                            listener.onReceive(sysConfig);
                        }
                    }
                    break;
                }


            case 17:
                AnalyticsEntry analyticsEntry = (AnalyticsEntry) obj;
                synchronized (readAnalyticLock) {
                    if (readAnalyticListeners != null && readAnalyticListeners.size() > 0) {
                        for (AnaEntryListener listener : readAnalyticListeners) {
                            listener.onReceive(analyticsEntry);
                        }
                    }
                    break;
                }


            case 18:
                synchronized (setGoalLock) {
                    if (setGoalListeners != null && setGoalListeners.size() > 0) {
                        for (EntryListener listener : setGoalListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 19:
                GoalEntry goalEntry = (GoalEntry) obj;
                synchronized (readGoalLock) {
                    if (readGoalListeners != null && readGoalListeners.size() > 0) {
                        for (GoalEntryListener listener : readGoalListeners) {
                            listener.onReceive(goalEntry);
                        }
                    }
                    break;
                }


            case 20:
                ActivityEntry actEntry = (ActivityEntry) obj;
                synchronized (readActivityLock) {
                    if (readActivityListeners != null && readActivityListeners.size() > 0) {
                        for (ActEntryListener listener : readActivityListeners) {
                            listener.onReceive(actEntry);
                        }
                    }
                    break;
                }


            case 21:
                SysAttribute sysAttribute = (SysAttribute) obj;
                synchronized (readSystemAttributeLock) {
                    if (readSystemAttributeListeners != null && readSystemAttributeListeners.size() > 0) {
                        for (SysAttListener listener : readSystemAttributeListeners) {
                            listener.onReceive(sysAttribute);
                        }
                    }
                    break;
                }


            case 22:
                synchronized (writeSystemAttributeLock) {
                    if (writeSystemAttributeListeners != null && writeSystemAttributeListeners.size() > 0) {
                        for (EntryListener listener : writeSystemAttributeListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 33:
                synchronized (triggerBehaviorLock) {
                    if (triggerBehaviorListeners != null && triggerBehaviorListeners.size() > 0) {
                        for (EntryListener listener : triggerBehaviorListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 34:
                synchronized (setPingLock) {
                    if (setPingListeners != null && setPingListeners.size() > 0) {
                        for (EntryListener listener : setPingListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 35:
                synchronized (clearConnectionLock) {
                    if (clearConnectionListeners != null && clearConnectionListeners.size() > 0) {
                        for (EntryListener listener : clearConnectionListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 112:
                synchronized (switchDfuLock) {
                    if (switchDfuListeners != null && switchDfuListeners.size() > 0) {
                        for (EntryListener listener : switchDfuListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            case 113:

                synchronized (softResetLock) {
                    if (softResetListeners != null && softResetListeners.size() > 0) {
                        for (EntryListener listener : softResetListeners) {
                            listener.onReceive(obj);
                        }
                    }
                    break;
                }


            // Code 114 shares BatteryInfo with code 14 but has its own list and lock, so
            // battery-debug and battery-info listeners never hear each other's replies.
            case 114:
                BatteryInfo batInfo2 = (BatteryInfo) obj;
                synchronized (batteryDebugLock) {
                    if (batteryDebugListeners != null && batteryDebugListeners.size() > 0) {
                        for (BatteryListener listener : batteryDebugListeners) {
                            listener.onReceive(batInfo2);
                        }
                    }
                    break;
                }


            // Code 126 carries the production-test result. Only a ProdTest object passes the cast,
            // and it goes to productionTestListeners alone.
            case 126:
                ProdTest prodTestResult = (ProdTest) obj;
                synchronized (productionTestLock) {
                    if (productionTestListeners != null && productionTestListeners.size() > 0) {
                        for (ProdTestListener listener : productionTestListeners) {
                            listener.onReceive(prodTestResult);
                        }
                    }
                    break;
                }


            // Reached for codes that were parsed to an empty BaseObj and for unknown codes. It
            // only logs.
            default:
                Log.e("NormalModeController", String.format("notifyCommandListener.UnknownCommand = %d", commandCode));

        }

    }

}
