/*
 * Runs a Bluetooth LE GATT server that lets bonded clients read notification data, and passes
 * their commands on to the rest of the app as local broadcasts. GattStartTask builds a primary
 * service with three characteristics: one that notifies summaries, one that clients write commands
 * to, and one that notifies replies. BluetoothStateReceiver posts that start task, and the
 * matching GattStopTask, as the adapter turns on and off. Each control write becomes a local
 * broadcast carrying the device and the request id; NotificationBroadcastReceiver later answers
 * the GATT request and encodes the reply data. All outgoing bytes pass through GattWriteHandler,
 * which keeps a queue per device and sends it in MTU-sized chunks on its own thread.
 */
package notify.gatt.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.notify.NotificationSourceManager;
import com.vendor.android.notifications.data.attribute.ExtendedAttribute;
import com.vendor.android.notifications.data.attribute.ExtendedAttributeGroup;
import com.vendor.android.notifications.data.attribute.ExtendedAttributes;
import com.vendor.android.notifications.data.attribute.NotificationActionItem;
import com.vendor.android.notifications.data.attribute.NotificationActions;
import com.vendor.android.notifications.data.attribute.NotificationAttribute;
import com.vendor.android.notifications.data.attribute.NotificationAttributes;
import com.vendor.android.notifications.data.attribute.NotificationSummary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static android.content.Context.BLUETOOTH_SERVICE;
import static app.ble.uuid.BleUuids.clientConfigUuid;
import static app.ble.uuid.BleUuids.firstServiceUuid;
import static app.ble.uuid.BleUuids.fourthServiceUuid;
import static app.ble.uuid.BleUuids.secondServiceUuid;
import static app.ble.uuid.BleUuids.thirdServiceUuid;

/**
 * All state lives in static fields, so there is one server per process and every nested class
 * reads and writes these fields directly. Nothing here works until initialize has set appContext
 * and created the two handler threads.
 */
public class GattServerManager {

    /**
     * Handles GATT server events off the write thread and keeps the per-device subscription, MTU
     * and queue maps in step with connections. It turns each control write into a local broadcast.
     * A valid command is not answered here: its request id travels in the broadcast, and
     * NotificationBroadcastReceiver calls sendResponse once the listener replies. A malformed or
     * refused request is answered at once with one of the statuses listed below.
     */
    public static class GattServerCallback extends BluetoothGattServerCallback {

        public static final String TAG = GattServerCallback.class.getSimpleName();

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            device.getAddress();
            // Only the connected and disconnected states act; any other new state passes through
            // the switch without effect.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A new connection starts unsubscribed on both notify characteristics, with a
                    // chunk size of 20. Nothing is queued for it until the client writes a
                    // descriptor.
                    notifyEnabled.put(device, false);
                    actionsEnabled.put(device, false);
                    mtuByDevice.put(device, 20);

                    // The write handler gets its own entries: the address string it tags messages
                    // with, an empty queue and an idle flag. The enqueue path in handleMessage
                    // drops data for a device that has no queue or flag, so these entries must
                    // exist before any send.
                    writeHandler.deviceAddresses.put(device, device.getAddress());
                    writeHandler.queues.put(device, new ArrayDeque<Pair<ByteBuffer, Integer>>());
                    writeHandler.sendingFlags.put(device, false);
                    break;
                // Removing the device from mtuByDevice makes isConnected false for it. Its queue
                // is dropped here too, so a chunk-done message still pending for it finds nothing
                // to send.
                case BluetoothProfile.STATE_DISCONNECTED:
                    notifyEnabled.remove(device);
                    actionsEnabled.remove(device);
                    mtuByDevice.remove(device);

                    writeHandler.deviceAddresses.remove(device);
                    writeHandler.queues.remove(device);
                    writeHandler.sendingFlags.remove(device);
                    break;
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                              boolean preparedWrite, boolean responseNeeded,
                                              int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            device.getAddress();
            // Unbonded clients are refused with insufficient authentication before the descriptor
            // is examined, so only bonded devices can subscribe.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                device.getAddress();

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
                        0, null);

                return;
            }

            // Descriptors are compared by reference with the instances created in GattStartTask.
            // Any other descriptor, including the control characteristic's, ends in the
            // write-not-permitted branch below.
            if (descriptor == notificationDescriptor) {
                // Only the enable-notification value is accepted. Any other value, the disable
                // value included, gets a failure status and leaves the flag unchanged, so the flag
                // returns to false only on disconnect or when the server stops.
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    device.getAddress();
                    notifyEnabled.put(device, true);

                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                            0, null);

                    // Sent after the success response, so the listener side learns through the
                    // device extra that this client now takes notification summaries.
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                            "com.hp.android.notificationserver.listener.ACTION_LIST").putExtra(
                            "com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device));

                } else {
                    device.getAddress();

                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE,
                            0, null);
                }

            } else if (descriptor == actionsDescriptor) {
                // Same rule as the notification descriptor, but this one gates the actions
                // characteristic. That characteristic carries the reply data for commands 1, 2, 4
                // and 5, which is type 2 in the write handler.
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    device.getAddress();
                    actionsEnabled.put(device, true);

                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                            0, null);

                } else {
                    device.getAddress();

                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE,
                            0, null);
                }

            } else {
                // Reached for any descriptor that is neither of the two client configuration
                // descriptors created in GattStartTask.
                device.getAddress();

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED,
                        0, null);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            device.getAddress();
            // The same bond check as for descriptors: commands from unbonded devices are refused
            // before any parsing.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                device.getAddress();

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
                        0, null);

                return;
            }

            // Error statuses: 128 unknown command, 129 invalid command length,
            // 131 invalid action
            if (characteristic == controlCharacteristic) {
                // An empty or missing payload has no command byte to switch on, so it is refused
                // as an invalid length.
                if (value == null || value.length < 1) {
                    device.getAddress();

                    gattServer.sendResponse(device, requestId, 129,
                            0, null);

                    return;
                }

                // The first byte selects the command. Each branch wraps the same array
                // little-endian and moves to position 1, so every length test below counts only
                // the bytes after the command byte.
                switch (value[0]) {
                    case 1: // Get notification attributes
                        device.getAddress();

                        // The layout is [1][notificationId:4][count:1] followed by count attribute
                        // ids. For an 8-byte write [1][id][2][a][b], 7 bytes remain; the id and
                        // count 2 are read, 2 bytes remain and equal the count, so attributes
                        // becomes {a, b}.
                        final ByteBuffer getNotificationAttributesByteBuffer = ByteBuffer.wrap(
                                value).order(ByteOrder.LITTLE_ENDIAN);

                        getNotificationAttributesByteBuffer.position(1);

                        if (getNotificationAttributesByteBuffer.remaining() >= 5) {
                            final int notificationId = getNotificationAttributesByteBuffer.getInt();
                            final int attributeList = getNotificationAttributesByteBuffer.get() & 0xFF;
                            // The attribute list must fill the rest of the write exactly. A count
                            // that disagrees with the bytes present, or a write shorter than six
                            // bytes, drops out of these ifs and gets status 129 below.
                            if (getNotificationAttributesByteBuffer.remaining() == attributeList) {
                                final int[] attributes = new int[getNotificationAttributesByteBuffer.remaining()];
                                for (int i = 0; i < attributeList; i++) {
                                    attributes[i] = getNotificationAttributesByteBuffer.get() & 0xFF;
                                }

                                // No GATT response is sent here. The request stays open until
                                // NotificationBroadcastReceiver answers it with this same request
                                // id.
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                        "com.hp.android.notificationserver.listener.ACTION_READ_ATTRIBUTES")
                                        .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                        .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                        .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId)
                                        .putExtra("com.hp.android.notificationserver.listener.EXTRA_ATTRIBUTES", attributes));

                                break;
                            }
                        }

                        // Reached only when the length checks above fail, because a valid request
                        // breaks out of the switch right after its broadcast.
                        device.getAddress();

                        gattServer.sendResponse(device, requestId, 129,
                                0, null);

                        break;
                    case 2: // Get notification actions
                        device.getAddress();

                        final ByteBuffer getNotificationActionsByteBuffer = ByteBuffer.wrap(
                                value).order(ByteOrder.LITTLE_ENDIAN);

                        getNotificationActionsByteBuffer.position(1);

                        // Command 2 is exactly [2][notificationId:4]; any other length is refused
                        // with 129.
                        if (getNotificationActionsByteBuffer.remaining() == 4) {
                            final int notificationId = getNotificationActionsByteBuffer.getInt();

                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                    "com.hp.android.notificationserver.listener.ACTION_READ_ACTIONS")
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId));

                            break;
                        }

                        device.getAddress();

                        gattServer.sendResponse(device, requestId, 129,
                                0, null);

                        break;
                    case 3: // Trigger action
                        device.getAddress();

                        final ByteBuffer triggerActionsByteBuffer = ByteBuffer.wrap(
                                value).order(ByteOrder.LITTLE_ENDIAN);

                        triggerActionsByteBuffer.position(1);

                        // Two forms are accepted. Six bytes, [3][id:4][action], allow action 1 or
                        // 2. Seven bytes, [3][id:4][255][index], trigger a custom action and pass
                        // the index on as the action extra. Any other action byte in either form
                        // gets 131, and any other length gets 129.
                        if (triggerActionsByteBuffer.remaining() == 5) {
                            final int notificationId = triggerActionsByteBuffer.getInt();
                            final int actionId = triggerActionsByteBuffer.get() & 0xFF;
                            switch (actionId) {
                                case 1: // Dismiss
                                    device.getAddress();

                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                            "com.hp.android.notificationserver.listener.ACTION_TRIGGER_DISMISS")
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId));

                                    break;
                                case 2: // Open
                                    device.getAddress();

                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                            "com.hp.android.notificationserver.listener.ACTION_TRIGGER_OPEN")
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId));

                                    break;
                                default:
                                    device.getAddress();

                                    gattServer.sendResponse(device, requestId, 131,
                                            0, null);

                                    break;
                            }

                            break;
                        } else if (triggerActionsByteBuffer.remaining() == 6) {
                            final int notificationId = triggerActionsByteBuffer.getInt();
                            final int actionId = triggerActionsByteBuffer.get() & 0xFF;
                            final int actionName = triggerActionsByteBuffer.get() & 0xFF;
                            switch (actionId) {
                                // In the seven-byte form only 255 is valid; the byte after it is
                                // passed on as the action extra.
                                case 255: // Custom
                                    device.getAddress();

                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                            "com.hp.android.notificationserver.listener.ACTION_TRIGGER_CUSTOM")
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId)
                                            .putExtra("com.hp.android.notificationserver.listener.EXTRA_ACTION", actionName));

                                    break;
                                default:
                                    device.getAddress();

                                    gattServer.sendResponse(device, requestId, 131,
                                            0, null);

                                    break;
                            }

                            break;
                        }

                        // Intentional pass-through to length error

                        device.getAddress();

                        gattServer.sendResponse(device, requestId, 129,
                                0, null);

                        break;
                    case 4: // List extended attributes
                        device.getAddress();

                        final ByteBuffer getNotificationExtendedAttributesByteBuffer = ByteBuffer.wrap(
                                value).order(ByteOrder.LITTLE_ENDIAN);

                        getNotificationExtendedAttributesByteBuffer.position(1);

                        // Command 4 is exactly [4][notificationId:4], the same shape as command 2.
                        if (getNotificationExtendedAttributesByteBuffer.remaining() == 4) {
                            final int notificationId = getNotificationExtendedAttributesByteBuffer.getInt();

                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                    "com.hp.android.notificationserver.listener.LIST_EXTEDNED_ATTRIBUTES")
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId));

                            break;
                        }

                        gattServer.sendResponse(device, requestId, 129,
                                0, null);

                        break;
                    case 5: // Read extended attributes
                        String.format("%s:%d - Read extended attributes command", device.getAddress(),
                                Integer.valueOf(requestId));

                        final ByteBuffer getExtendedAttributeByteBuffer = ByteBuffer.wrap(
                                value).order(ByteOrder.LITTLE_ENDIAN);

                        getExtendedAttributeByteBuffer.position(1);

                        // Command 5 needs exactly eight bytes after the command byte. Only the
                        // first four are read, as the notification id; the other four are not used
                        // here.
                        if (getExtendedAttributeByteBuffer.remaining() == 8) {
                            final int notificationId = getExtendedAttributeByteBuffer.getInt();

                            String.format("sendBroadcast(action:%s, notificationId:%d, device:%s, requestId:%d)",
                                    "com.hp.android.notificationserver.listener.READ_EXTENDED_ATTRIBUTES",
                                    Integer.valueOf(notificationId), device, Integer.valueOf(requestId));

                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                                    "com.hp.android.notificationserver.listener.READ_EXTENDED_ATTRIBUTES")
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_NOTIFICATION_ID", notificationId)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_BLUETOOTH_DEVICE", device)
                                    .putExtra("com.hp.android.notificationserver.listener.EXTRA_REQUEST_ID", requestId));

                            break;
                        }

                        gattServer.sendResponse(device, requestId, 129,
                                0, null);

                        break;
                    // Reached for any command byte outside 1 to 5.
                    default:
                        device.getAddress();

                        gattServer.sendResponse(device, requestId, 128,
                                0, null);

                        break;
                }
            } else {
                // Writes to any characteristic other than the control characteristic, such as the
                // two notify characteristics, are refused.
                device.getAddress();

                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED,
                        0, null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);

            device.getAddress();
            // Replaces the default of 20, the payload of the default MTU of 23. A notification
            // carries at most MTU - 3 bytes, and sendChunk uses this number as the chunk size.
            mtuByDevice.put(device, mtu - 3);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);

            device.getAddress();
            // The success and failure branches do the same thing: the write handler is told to
            // move on, so a failed delivery never stalls the queue. A chunk reported as failed
            // here is not sent again, because sendChunk had already advanced the buffer past it.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    writeHandler.sendPending(device);
                    break;

                case BluetoothGatt.GATT_FAILURE:
                default:
                    writeHandler.sendPending(device);
                    break;
            }
        }
    }

    /**
     * Tracks whether the adapter is on and turns adapter state broadcasts into start and stop
     * tasks posted to the state thread's handler. Those tasks are posted only through this
     * handler, so GattStartTask and GattStopTask run on that single thread.
     */
    public static class BluetoothStateReceiver extends BroadcastReceiver {

        public static final String TAG = BluetoothStateReceiver.class.getSimpleName();

        public Handler handler;
        /**
         * The last known adapter state. onReceive acts only when it changes, so repeated
         * broadcasts of the same state neither restart nor stop the server.
         */
        public boolean enabled;

        public BluetoothStateReceiver(Looper looper) {
            handler = new Handler(looper);

            // The initial state is read from the system. It is false when the Bluetooth service or
            // the adapter is missing, and otherwise says whether the adapter is on. appContext
            // must already be set; initialize sets it before building this receiver.
            enabled = (appContext.getSystemService(BLUETOOTH_SERVICE) != null &&
                    ((BluetoothManager) appContext.getSystemService(BLUETOOTH_SERVICE)).getAdapter()
                            != null &&
                    ((BluetoothManager) appContext.getSystemService(BLUETOOTH_SERVICE)).getAdapter()
                            .isEnabled());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // A broadcast without the state extra reads as ERROR and takes the default branch.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        if (!enabled) {
                            enabled = true;
                            scheduleStart();
                        }
                        break;
                    // Every state other than on counts as off, including turning on and turning
                    // off. The server therefore stops as soon as the adapter starts turning off.
                    default:
                        if (enabled) {
                            enabled = false;
                            scheduleStop();
                        }
                        break;
                }
            }
        }

        /**
         * First cancels any pending start or stop, so at most one of them is waiting. It then
         * posts the start after 5000 to 9999 ms, since nextInt(5000) returns 0 to 4999. It does
         * nothing while the adapter is off. GattStartTask calls it again to retry when the server
         * cannot be opened.
         */
        public final void scheduleStart() {
            if (enabled) {
                handler.removeCallbacks(startTask);
                handler.removeCallbacks(stopTask);

                // Here the UUID string only feeds the seed. When the source manager returns null,
                // the default first service UUID is used instead.
                String serviceUuid = NotificationSourceManager.getInstance().getNotificationSourceServiceUuid(
                        appContext);
                if (serviceUuid == null) {
                    serviceUuid = firstServiceUuid.toString();
                }

                final SecureRandom secureRandom = new SecureRandom();
                secureRandom.setSeed(serviceUuid.hashCode());

                handler.postDelayed(startTask, 5000 + secureRandom.nextInt(5000));
            }
        }

        /**
         * Also cancels a pending start, so a start still in its delay never runs once the adapter
         * has gone off. The stop itself is posted with no delay.
         */
        public final void scheduleStop() {
            if (!enabled) {
                handler.removeCallbacks(startTask);
                handler.removeCallbacks(stopTask);
                handler.post(stopTask);
            }
        }
    }

    /**
     * Receives local broadcasts from the listener side while the server is started, on the main
     * thread where LocalBroadcastManager delivers them. It answers the GATT requests left open by
     * the control-write handler and encodes replies and summaries as little-endian byte messages.
     * It never touches a device queue directly; every payload goes through
     * GattWriteHandler.enqueue.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {

        public static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();

        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            final Bundle intentExtras = intent.getExtras();
            final String action = intent.getAction();
            // Posted, updated and removed each become a summary whose first byte is the event id
            // 1, 2 or 3. The other actions answer a request that is still waiting on a device.
            switch (action) {
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED":
                    relaySummary(intentExtras, 1);
                    break;
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_UPDATED":
                    relaySummary(intentExtras, 2);
                    break;
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_REMOVED":
                    relaySummary(intentExtras, 3);
                    break;
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ATTRIBUTES_READ": {
                    // All three extras must be present. If any is missing, the broadcast is
                    // ignored and this receiver leaves the GATT request unanswered.
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ATTRIBUTES") != null) {
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");
                        final NotificationAttributes notificationAttributes = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ATTRIBUTES");

                        // The write request is acknowledged with success before the reply data is
                        // queued. The data then follows as notifications on the actions
                        // characteristic.
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                                null);

                        device.getAddress();

                        // The header is [1][notificationId:4][count:1], and each attribute adds
                        // [id:1][length:2] plus its bytes. Two attributes, one with 5 bytes and
                        // one with no value, give 6 + 8 + 3 = 17 bytes.
                        int messageLength = 6;
                        for (final NotificationAttribute attribute : notificationAttributes.attributes) {
                            messageLength += 3 + ((attribute.value != null) ? attribute.value.length : 0);
                        }

                        final ByteBuffer attributeDataByteBuffer = ByteBuffer.allocate(
                                messageLength).order(ByteOrder.LITTLE_ENDIAN);
                        attributeDataByteBuffer.put((byte) 1);
                        attributeDataByteBuffer.putInt(notificationAttributes.notificationId).put(
                                (byte) notificationAttributes.attributes.size());

                        for (final NotificationAttribute attribute : notificationAttributes.attributes) {
                            attributeDataByteBuffer.put((byte) attribute.id);
                            // A null value and an empty value are both written as length 0 with no
                            // bytes. That matches the 3 bytes counted for them above, so the
                            // buffer fills exactly.
                            if (attribute.value != null && attribute.value.length > 0) {
                                attributeDataByteBuffer.putShort((short) attribute.value.length);
                                attributeDataByteBuffer.put(attribute.value);

                            } else {
                                attributeDataByteBuffer.putShort((short) 0);
                            }
                        }

                        // The reply goes out on the actions characteristic. The write handler
                        // drops it if the device has not subscribed there.
                        sendToDevice(attributeDataByteBuffer.array(), device);
                    }
                    break;
                }
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTIONS_READ": {
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ACTIONS") != null) {
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");
                        final NotificationActions notificationActions = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_ACTIONS");

                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                                null);

                        device.getAddress();

                        // The header is again six bytes, this time led by 2. Each action adds
                        // [id:1][labelLength:1] plus the label bytes, so one action labelled Reply
                        // gives 6 + 2 + 5 = 13.
                        int messageLength = 6;
                        for (final NotificationActionItem action1 : notificationActions.actions) {
                            messageLength += 2 +
                                    ((action1.label != null) ? action1.label.getBytes().length : 0);
                        }

                        final ByteBuffer actionDataByteBuffer = ByteBuffer.allocate(
                                messageLength).order(ByteOrder.LITTLE_ENDIAN);
                        actionDataByteBuffer.put((byte) 2);

                        actionDataByteBuffer.putInt(notificationActions.notificationId).put(
                                (byte) notificationActions.actions.size());

                        for (final NotificationActionItem action1 : notificationActions.actions) {
                            actionDataByteBuffer.put((byte) action1.id);

                            if (action1.label != null && action1.label.length() > 0) {
                                // The label is encoded with getBytes, in the platform default
                                // charset, both when sizing above and here. The length byte
                                // therefore counts encoded bytes, not characters.
                                actionDataByteBuffer.put((byte) action1.label.getBytes().length);
                                actionDataByteBuffer.put(action1.label.getBytes());

                            } else {
                                actionDataByteBuffer.put((byte) 0);
                            }
                        }

                        sendToDevice(actionDataByteBuffer.array(), device);
                    }
                    break;
                }
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTION_TRIGGERED":
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null) {
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");

                        // A trigger command gets no data back; the success response to the waiting
                        // request is the whole answer.
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                                null);

                        device.getAddress();
                    }
                    break;
                // Command 4 (list) and command 5 (read) get the same reply, headed by their own
                // command byte.
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_LIST_EXTENDED_ATTRIBUTES":
                case "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_EXTENDED_ATTRIBUTES_READ":
                    // Only the device and the request id are required. Without the
                    // extended-attributes extra, the request is still acknowledged with success,
                    // but no data follows.
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null) {
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");
                        final ExtendedAttributes extendedAttributes = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_EXTENDED_ATTRIBUTES");

                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                                null);

                        if (extendedAttributes == null) {
                            break; // Nothing to relay without extended attributes
                        }

                        if (device != null) {
                            device.getAddress();
                        }

                        // The header is [4 or 5][id:4][groupCount:1]. Each group adds
                        // [groupId:1][attributeCount:1], and each attribute adds [id:1][length:2]
                        // plus its bytes. One group holding one 3-byte attribute gives 6 + 2 + 6 =
                        // 14.
                        int messageLength = 6;
                        for (final ExtendedAttributeGroup extendedAttributeGroup : extendedAttributes.groups) {
                            messageLength += 2;
                            for (final ExtendedAttribute extendedAttribute : extendedAttributeGroup.attributes) {
                                messageLength += 3 +
                                        ((extendedAttribute.value != null) ? extendedAttribute.value.length : 0);
                            }
                        }


                        final ByteBuffer extendedAttributeDataByteBuffer = ByteBuffer.allocate(
                                messageLength).order(ByteOrder.LITTLE_ENDIAN);
                        extendedAttributeDataByteBuffer.put((byte) (action.equals(
                                "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_LIST_EXTENDED_ATTRIBUTES") ? 4 : 5));
                        extendedAttributeDataByteBuffer.putInt(extendedAttributes.notificationId).put(
                                (byte) extendedAttributes.groups.size());

                        for (final ExtendedAttributeGroup extendedAttributeGroup : extendedAttributes.groups) {
                            extendedAttributeDataByteBuffer.put((byte) extendedAttributeGroup.id)
                                    .put((byte) extendedAttributeGroup.attributes.size());
                            for (final ExtendedAttribute extendedAttribute : extendedAttributeGroup.attributes) {
                                extendedAttributeDataByteBuffer.put((byte) extendedAttribute.id);
                                if (extendedAttribute.value != null && extendedAttribute.value.length > 0) {
                                    extendedAttributeDataByteBuffer.putShort((short) extendedAttribute.value.length);
                                    extendedAttributeDataByteBuffer.put(extendedAttribute.value);

                                } else {
                                    extendedAttributeDataByteBuffer.putShort((short) 0);
                                }
                            }
                        }

                        sendToDevice(extendedAttributeDataByteBuffer.array(), device);
                    }
                    break;
                case "com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID":
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null) {
                        // An invalid notification id is answered with a status only; nothing is
                        // queued for the device.
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");

                        // 130: invalid notification id
                        gattServer.sendResponse(device, requestId,
                                130, 0, null);

                        device.getAddress();
                    }
                    break;

                case "com.hp.android.notificationserver.gatt.ACTION_INVALID_ACTION":
                    if (intentExtras != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE") != null &&
                            intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID") != null) {
                        // Same pattern as above, for an action the listener rejected.
                        final BluetoothDevice device = intentExtras.getParcelable(
                                "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                        final int requestId = intentExtras.getInt(
                                "com.hp.android.notificationserver.gatt.EXTRA_REQUEST_ID");

                        // 131: invalid action
                        gattServer.sendResponse(device, requestId, 131,
                                0, null);

                        device.getAddress();
                    }
                    break;
            }
        }

        /**
         * Builds a 13-byte summary:
         * [event:1][notificationId:4][category:1][timestamp:4][priority:1][visibility:1][flags:1].
         * Category, priority, visibility and flags keep only their low byte. The summary is queued
         * as type 1, for the notification characteristic. Without a device extra it goes to every
         * device in mtuByDevice, and the write handler then skips any device that has not
         * subscribed.
         */
        public static void relaySummary(final Bundle intentExtras, final int eventId) {
            if (intentExtras != null &&
                    intentExtras.get("com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY") != null) {
                final Parcelable unparceledDevice = intentExtras.getParcelable(
                        "com.hp.android.notificationserver.gatt.EXTRA_BLUETOOTH_DEVICE");
                final NotificationSummary summary = intentExtras.getParcelable(
                        "com.hp.android.notificationserver.gatt.EXTRA_NOTIFICATION_SUMMARY");

                final ByteBuffer whByteBuffer = ByteBuffer.allocate(1 + 4 + 1 + 4 + 1 + 1 + 1).order(
                        ByteOrder.LITTLE_ENDIAN);
                final byte[] summaryData = whByteBuffer.put((byte) eventId).putInt(summary.notificationId).put(
                        (byte) summary.category).putInt(summary.timestamp).put((byte) summary.priority).put(
                        (byte) summary.visibility).put((byte) summary.flags).array();

                if (unparceledDevice != null) {
                    BluetoothDevice device = (BluetoothDevice) unparceledDevice;
                    writeHandler.enqueue(summaryData, device, 1);

                } else {
                    // mtuByDevice holds exactly the connected devices, so its key set serves as
                    // the broadcast list. Every device gets the same array, but each enqueue
                    // message wraps it in its own ByteBuffer, so their read positions stay
                    // independent.
                    for (final BluetoothDevice device : mtuByDevice.keySet()) {
                        writeHandler.enqueue(summaryData, device, 1);
                    }
                }
            }
        }

        /**
         * Type 2 selects the actions characteristic in dispatchChunk and the actionsEnabled flags
         * in isSubscribed.
         */
        public static void sendToDevice(
                final byte[] value, final BluetoothDevice device) {
            // Responses go out on the actions characteristic
            writeHandler.enqueue(value, device, 2);
        }
    }

    /**
     * Sends all outgoing notifications in order on the write thread. Each device has a queue of
     * (buffer, type) pairs. The head buffer goes out chunk by chunk, its position marking the
     * progress, and is removed only once it is empty. The sending flag stays true from the first
     * dispatch until the queue drains. Progress comes from message 3, posted 100 ms after each
     * chunk, and from message 2, posted from onNotificationSent; both run sendNextQueued.
     */
    public static class GattWriteHandler extends Handler {

        public static final String TAG = GattWriteHandler.class.getSimpleName();

        /**
         * Address string per device, used only as the obj tag on this handler's messages, so that
         * removeMessages(3, tag) cancels the chunk-done timer of one device only.
         */
        public Map<BluetoothDevice, String> deviceAddresses = new ConcurrentHashMap<>();
        /**
         * The callback thread writes these maps on connect and disconnect, and the write thread
         * reads them, so they are concurrent maps. The contents of each queue are changed only in
         * handleMessage and sendNextQueued, on the write thread.
         */
        public Map<BluetoothDevice, Queue<Pair<ByteBuffer, Integer>>> queues = new ConcurrentHashMap<>();
        public Map<BluetoothDevice, Boolean> sendingFlags = new ConcurrentHashMap<>();

        public GattWriteHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the write thread: message 1 adds a payload to a device queue, and messages 2 and
         * 3 advance the queue.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case 1: // enqueue
                    final Bundle enqueueData = msg.getData();
                    if (enqueueData != null &&
                            enqueueData.getByteArray("payload") != null &&
                            enqueueData.getParcelable("device") != null) {
                        final ByteBuffer data = ByteBuffer.wrap(enqueueData.getByteArray(
                                "payload"));
                        final BluetoothDevice device = enqueueData.getParcelable(
                                "device");
                        final Integer type = enqueueData.getInt("type");

                        // A missing queue or flag means the device is not connected as far as the
                        // handler knows. In that case the payload is dropped without notice, and
                        // so is data for a characteristic the device has not subscribed to.
                        final Queue<Pair<ByteBuffer, Integer>> queue = queues.get(device);
                        final Boolean sending = sendingFlags.get(device);
                        if (queue != null && sending != null && isConnected(device) && isSubscribed(device, type)) {
                            String deviceAddress = device.getAddress();
                            queue.add(new Pair<>(data, type));
                            // A device is idle only after its queue was drained or freshly
                            // created, so the new entry is now the head and its first chunk goes
                            // out at once. While a send is under way, the entry waits behind the
                            // current head.
                            if (!sending) {
                                device.getAddress();
                                dispatchChunk(data, device, type);
                                sendingFlags.put(device, true);
                            }
                        }
                    }

                    break;
                case 2: // send pending
                case 3: // chunk done
                    sendNextQueued(msg.getData());
            }
        }

        /**
         * Can be called from any thread. Payload, device and type are packed into a Bundle and
         * handled later in handleMessage on the write thread, which keeps all queue changes on
         * that one thread.
         */
        public final void enqueue(final byte[] value, BluetoothDevice device, final int type) {
            final Message enqueueMsg = obtainMessage(1,
                    deviceAddresses.get(device));
            final Bundle enqueueMsgData = new Bundle();
            enqueueMsgData.putByteArray("payload", value);
            enqueueMsgData.putParcelable("device", device);
            enqueueMsgData.putInt("type", type);
            enqueueMsg.setData(enqueueMsgData);
            sendMessage(enqueueMsg);
        }

        /** Calling this method does not guarantee anything will be sent "pending", it will no-op if nothing is in the queue. */
        public void sendPending(BluetoothDevice device) {
            final Message pendingMsg = obtainMessage(2,
                    deviceAddresses.get(device));
            final Bundle pendingMsgData = new Bundle();
            pendingMsgData.putParcelable("device", device);
            pendingMsg.setData(pendingMsgData);
            sendMessage(pendingMsg);
        }

        /**
         * Runs on the write thread for messages 2 and 3. Each call sends at most one chunk, taken
         * from the first queue entry that still has bytes left.
         */
        public final void sendNextQueued(Bundle data) {
            if (data != null && data.getParcelable("device") != null) {
                final BluetoothDevice device = data.getParcelable(
                        "device");
                final Queue<Pair<ByteBuffer, Integer>> queue = queues.get(device);
                // Only a device still in mtuByDevice goes on. Inside, this device's pending
                // chunk-done message is removed first, so an acknowledged chunk and its 100 ms
                // timer do not both advance the queue.
                if (queue != null && isConnected(device)) {
                    // Be safe, with full queue, make sure we're not duplicating effort:
                    removeMessages(3, deviceAddresses.get(
                            device));

                    Pair<ByteBuffer, Integer> peek = queue.peek();
                    // Drops heads that are fully sent, or whose characteristic the device no
                    // longer subscribes to. A head with bytes left stays at the front. For
                    // example, a 45-byte payload at chunk size 20 sends 20 bytes on enqueue, then
                    // 20 and 5 on the next two calls, and is removed on the third.
                    while (peek != null && (!peek.first.hasRemaining() || !isSubscribed(device, peek.second))) {
                        device.getAddress();
                        queue.poll(); // Abandon old
                        peek = queue.peek();
                    }

                    if (peek != null) {
                        device.getAddress();
                        dispatchChunk(peek.first, device, peek.second);
                    } else {
                        // Marks the device idle, so the next enqueue dispatches at once instead of
                        // waiting for a message that will not come.
                        sendingFlags.put(device, false);
                    }
                }
            }
        }

        /**
         * Sends min(chunk size, remaining) bytes from the buffer's position and advances it. A 45-byte
         * payload at 20 goes out as 20, 20 and 5 bytes. The chunk-done message 100 ms later
         * advances the queue even if onNotificationSent never arrives.
         */
        public final void sendChunk(ByteBuffer data, BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            try {
                // The chunk size is MTU minus 3, or 20 before onMtuChanged. If the device has no
                // entry, unboxing the null throws; the catch prints the exception and no
                // chunk-done message is scheduled for that device.
                final int maximumWriteLength = mtuByDevice.get(device);
                final int bytesToWrite = Math.min(maximumWriteLength, data.remaining());

                final byte[] value = new byte[bytesToWrite];
                final int startPosition = data.position();
                data.get(value);
                characteristic.setValue(value);
                // Passing false asks for a notification, not an indication. If the stack refuses,
                // the position is moved back, so the next chunk-done message sends the same bytes
                // again.
                if (!gattServer.notifyCharacteristicChanged(device, characteristic, false)) {
                    data.position(startPosition);
                }

                // Scheduled whether or not the send was accepted. sendNextQueued cancels it if
                // onNotificationSent is handled first.
                final Message sendNextMsg = obtainMessage(3,
                        deviceAddresses.get(device));
                final Bundle sendNextMsgData = new Bundle();
                sendNextMsgData.putParcelable("device", device);
                sendNextMsg.setData(sendNextMsgData);
                sendMessageDelayed(sendNextMsg, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Type 1 maps to the notification characteristic and type 2 to the actions characteristic.
         * No other type reaches this method, because isSubscribed rejects it both at enqueue and
         * in sendNextQueued.
         */
        public final void dispatchChunk(ByteBuffer data, BluetoothDevice device, Integer type) {
            switch (type) {
                case 1: // notification
                    sendChunk(data, device, notificationCharacteristic);
                    break;
                case 2: // actions
                    sendChunk(data, device, actionsCharacteristic);
                    break;
            }
        }

        /**
         * A device counts as connected while it has an entry in mtuByDevice. The entry is added on
         * connect and removed on disconnect or stop. The loop compares keys with equals, the same
         * test containsKey would use.
         */
        public final boolean isConnected(final BluetoothDevice device) {
            for (final Map.Entry<BluetoothDevice, Integer> entry : mtuByDevice.entrySet()) {
                if (device.equals(entry.getKey())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Maps the message type to the subscription flags of its characteristic. Unknown types are
         * never subscribed, so they are neither queued nor kept.
         */
        public final boolean isSubscribed(final BluetoothDevice device, final Integer type) {
            boolean subscribed;

            switch (type) {
                case 1: // notification
                    subscribed = isSubscribedIn(device, notifyEnabled);
                    break;
                case 2: // actions
                    subscribed = isSubscribedIn(device, actionsEnabled);
                    break;
                default:
                    subscribed = false;
            }

            return subscribed;
        }

        /**
         * True only when the device has an entry whose value is true; a device with no entry and a
         * stored false both give false.
         */
        public final boolean isSubscribedIn(final BluetoothDevice device, final Map<BluetoothDevice, Boolean> map) {
            for (final Map.Entry<BluetoothDevice, Boolean> entry : map.entrySet()) {
                if (device.equals(entry.getKey()) && entry.getValue()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Built in initialize and registered with the application context for adapter state changes.
     */
    public static GattServerManager.BluetoothStateReceiver stateReceiver;
    /**
     * Non-null only while the server is started: GattStartTask creates and registers it, and
     * GattStopTask unregisters it and sets it to null.
     */
    public static GattServerManager.NotificationBroadcastReceiver receiver;


    /**
     * The application context from initialize, used by every nested class for system services and
     * broadcasts.
     */
    public static Context appContext;

    /**
     * stateThread runs the start and stop tasks, and writeThread runs GattWriteHandler. Each is
     * created only when its field is still null.
     */
    public static HandlerThread stateThread;
    public static HandlerThread writeThread;

    public static BluetoothManager bluetoothManager;
    /**
     * Null while the server is stopped. GattStartTask sets it before the service is added, and
     * GattStopTask closes it.
     */
    public static BluetoothGattServer gattServer;

    public static GattServerManager.GattWriteHandler writeHandler;

    /**
     * The service, characteristics and descriptors built by GattStartTask. The callback compares
     * incoming characteristics and descriptors against these exact instances, and GattStopTask
     * sets them all to null.
     */
    public static BluetoothGattService gattService;
    public static BluetoothGattCharacteristic notificationCharacteristic;
    public static BluetoothGattCharacteristic controlCharacteristic;
    public static BluetoothGattCharacteristic actionsCharacteristic;
    public static BluetoothGattDescriptor notificationDescriptor;
    public static BluetoothGattDescriptor controlDescriptor;
    public static BluetoothGattDescriptor actionsDescriptor;

    /**
     * Per-device subscription flags for the notification and actions characteristics. An entry
     * appears as false on connect, turns true on an enabling descriptor write, and is removed on
     * disconnect.
     */
    public static Map<BluetoothDevice, Boolean> notifyEnabled = new ConcurrentHashMap<>();
    public static Map<BluetoothDevice, Boolean> actionsEnabled = new ConcurrentHashMap<>();
    /**
     * Holds each device's chunk size. Its key set is also the set of connected devices used by
     * isConnected and relaySummary.
     */
    public static Map<BluetoothDevice, Integer> mtuByDevice = new ConcurrentHashMap<>();

    /**
     * initialized makes initialize run only once. started guards the start and stop tasks so that
     * each acts only when the state changes.
     */
    public static boolean initialized;
    public static boolean started;

    /**
     * A single shared instance, so removeCallbacks in scheduleStart and scheduleStop cancels
     * exactly what was posted.
     */
    public static Runnable startTask = new GattServerManager.GattStartTask();

    /**
     * Sets up the context, the two handler threads and the state receiver, and schedules a start
     * if the adapter is already on. It then registers for adapter state changes. Any later call
     * returns at once.
     */
    public static void initialize(Context context) {
        if (initialized) {
            return;
        }

        // Keeping the application context rather than the caller's keeps this static field from
        // holding a shorter-lived context.
        appContext = context.getApplicationContext();

        try {
            if (stateThread == null) {
                stateThread = new HandlerThread(
                        GattServerManager.BluetoothStateReceiver.class.getSimpleName());
                stateThread.start();
            }

            stateReceiver = new GattServerManager.BluetoothStateReceiver(stateThread.getLooper());

            if(writeThread == null) {
                writeThread = new HandlerThread(GattServerManager.GattWriteHandler.class.getSimpleName());
                writeThread.start();
            }

            writeHandler = new GattServerManager.GattWriteHandler(writeThread.getLooper());

        } catch (Exception e) {
        }

        // Starts the server when the adapter is already on. onReceive reacts only to changes, so
        // without this the server would not start until the adapter was turned off and on.
        if (stateReceiver.enabled) {
            stateReceiver.scheduleStart();
        }

        IntentFilter bluetoothStateFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered as an ordinary system broadcast receiver, not through LocalBroadcastManager,
        // because adapter state changes come from the platform.
        appContext.registerReceiver(stateReceiver, bluetoothStateFilter);

        initialized = true;
    }

    public static Runnable stopTask = new GattServerManager.GattStopTask();

    /**
     * Opens the GATT server, builds and adds the service, and registers for the listener's
     * broadcasts, all on the state thread. If openGattServer returns null, it clears the manager,
     * leaves started false and schedules another attempt after a new delay of 5000 to 9999 ms.
     */
    public static class GattStartTask implements Runnable {
        @Override
        public void run() {
            if (!started) {
                bluetoothManager = (BluetoothManager) appContext.getSystemService(BLUETOOTH_SERVICE);
                gattServer = bluetoothManager.openGattServer(appContext, new GattServerManager.GattServerCallback());
                if (gattServer == null) {
                    bluetoothManager = null;
                    stateReceiver.scheduleStart();
                    return;
                }

                // Each notify characteristic gets a client configuration descriptor with write
                // permission. Clients subscribe by writing it, which reaches
                // onDescriptorWriteRequest.
                notificationCharacteristic = new BluetoothGattCharacteristic(secondServiceUuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                notificationDescriptor = new BluetoothGattDescriptor(clientConfigUuid,
                        BluetoothGattDescriptor.PERMISSION_WRITE);
                notificationCharacteristic.addDescriptor(notificationDescriptor);

                controlCharacteristic = new BluetoothGattCharacteristic(thirdServiceUuid,
                        (BluetoothGattCharacteristic.PROPERTY_WRITE),
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                // This descriptor has no permissions; a write to it that reaches the callback
                // takes the write-not-permitted branch.
                controlDescriptor = new BluetoothGattDescriptor(clientConfigUuid, 0);
                controlCharacteristic.addDescriptor(controlDescriptor);

                actionsCharacteristic = new BluetoothGattCharacteristic(fourthServiceUuid,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                actionsDescriptor = new BluetoothGattDescriptor(clientConfigUuid,
                        BluetoothGattDescriptor.PERMISSION_WRITE);
                actionsCharacteristic.addDescriptor(actionsDescriptor);

                // Same source as the seed in scheduleStart: the configured UUID when there is one,
                // otherwise the default first service UUID. UUID.fromString throws on a malformed
                // string.
                String serviceUuid = NotificationSourceManager.getInstance().getNotificationSourceServiceUuid(
                        appContext);

                gattService = new BluetoothGattService(
                        (serviceUuid == null) ? firstServiceUuid : UUID.fromString(serviceUuid),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                gattService.addCharacteristic(notificationCharacteristic);
                gattService.addCharacteristic(controlCharacteristic);
                gattService.addCharacteristic(actionsCharacteristic);

                gattServer.addService(gattService);

                // The receiver is registered only after the characteristics exist, because its
                // replies are written into them through the write handler.
                receiver = new GattServerManager.NotificationBroadcastReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_POSTED");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_UPDATED");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_REMOVED");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ATTRIBUTES_READ");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTIONS_READ");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_ACTION_TRIGGERED");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_EXTENDED_ATTRIBUTES_READ");
                filter.addAction(
                        "com.hp.android.notificationserver.gatt.ACTION_NOTIFICATION_LIST_EXTENDED_ATTRIBUTES");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_INVALID_NOTIFICATION_ID");
                filter.addAction("com.hp.android.notificationserver.gatt.ACTION_INVALID_ACTION");
                // Ten actions, the same strings NotificationBroadcastReceiver switches on. An
                // action added to that switch must also be added here, or it will never be
                // delivered.
                LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

                // Set before the announcements, so anything reacting to STARTED sees the server as
                // running.
                started = true;

                // Announced both locally and as a system broadcast, so receivers inside and
                // outside the process both learn of the start.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                        new Intent("com.hp.android.notificationserver.gatt.STARTED"));
                appContext.sendBroadcast(new Intent("com.hp.android.notificationserver.gatt.STARTED"));
            }
        }
    }

    /**
     * On the state thread, and only while started, tears down everything GattStartTask and the
     * callback built. STOPPED is broadcast first. Then the receiver is unregistered, the server is
     * closed, every pending write-handler message is removed and all per-device maps are cleared.
     */
    public static class GattStopTask implements Runnable {
        @Override
        public void run() {
            if (started) {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                        new Intent("com.hp.android.notificationserver.gatt.STOPPED"));
                appContext.sendBroadcast(new Intent("com.hp.android.notificationserver.gatt.STOPPED"));

                // Cleared first, so a second stop posted later does nothing.
                started = false;

                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
                receiver = null;

                bluetoothManager = null;

                if (gattServer != null) {
                    gattServer.close();
                    gattServer = null;
                }

                // Pending enqueue, send-pending and chunk-done messages are removed for every
                // device, so none of them runs later against the cleared queues or the closed
                // server.
                writeHandler.removeMessages(1);
                writeHandler.removeMessages(2);
                writeHandler.removeMessages(3);
                writeHandler.deviceAddresses.clear();
                writeHandler.queues.clear();
                writeHandler.sendingFlags.clear();

                gattService = null;
                notificationCharacteristic = null;
                controlCharacteristic = null;
                actionsCharacteristic = null;
                notificationDescriptor = null;
                controlDescriptor = null;
                actionsDescriptor = null;

                // With these maps empty, isConnected and isSubscribed return false for every
                // device until new connections arrive after the next start.
                notifyEnabled.clear();
                actionsEnabled.clear();
                mtuByDevice.clear();
            }
        }
    }
}
