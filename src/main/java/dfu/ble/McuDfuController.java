/*
 * Drives a firmware update over BLE. checkDevice reads the firmware file, keeps only the 128-byte
 * pages after the first 16384 bytes, and sums their bytes into per-page sums and a 16-bit total.
 * It then opens a BleGattClient whose callbacks are gattCallback. Once connected, those callbacks
 * discover services, turn on notifications and send the init command. Each later device reply goes
 * through onResponse, which advances state, page and progress and leaves the next frame in
 * pendingCommand for the callback to send at once. doWork resends that frame or reconnects,
 * validateTransfer releases the client, and finishTask clears the transfer state and the firmware
 * data.
 */
package dfu.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import app.util.LogHelper;
import app.ble.status.ResultCode;
import app.settings.WatchConfig;
import device.command.ByteUtils;
import device.command.PacketFormatter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class McuDfuController
        extends DfuController {

    @Override
    public String getLogTag() {
        return "DfuCtrl.MCU";
    }

    /**
     * Created in checkDevice and set back to null in validateTransfer; doWork and the gatt
     * callbacks send through it, so checkDevice must have run first.
     */
    public BleGattClient bleController;

    // firmware and pages:
    public boolean skipEmptyPages = false;
    /**
     * The whole file as read; only bytes from offset 16384 on are copied into pages.
     */
    public byte[] firmware;
    /**
     * totalPages counts every 128-byte block of the file, while pageCount counts only the blocks
     * that are sent, that is totalPages minus 128.
     */
    public int totalPages, pageCount;
    /**
     * Copies of each sent 128-byte page, indexed from 0 like the page numbers put on the wire.
     */
    public byte[][] pages;
    /**
     * Sum of the unsigned bytes of each page; it is 0 only when every byte of the page is 0, which
     * is what skipEmptyPages tests.
     */
    public int[] pageChecksums;
    /**
     * Sum of all page sums, kept as a long; checksum keeps its low 16 bits, which is the value
     * sent in the terminate command.
     */
    public long checksumSum;
    public int checksum;
    // transfer:
    public DfuState state;
    /**
     * Index of the page whose frame is in pendingCommand; it is set to pageCount once the device
     * acknowledges the terminate command.
     */
    public int page;
    /**
     * When true, onResponse sends even pages first and then odd ones, instead of 0, 1, 2 and so
     * on; skipEmptyPages only acts when this is false.
     */
    public boolean interleaved = false;
    /**
     * Next frame to send, already formatted by PacketFormatter; the gatt callbacks and doWork send
     * it as is, and after an error reply it stays unchanged so the same frame goes out again.
     */
    public byte[] pendingCommand;
    public int progress; // considering interleaved paging;
    /**
     * Last whole percentage passed to sendProgress, so onDataReceived reports only changes.
     */
    public int lastPercent;

    // MTU padding:
    public boolean padEnabled = true;
    /**
     * Length that every padded command is filled up to; padPage needs payloads no longer than
     * this, or System.arraycopy throws. Page frames are not padded.
     */
    public int mtuSize = 20;
    public byte padByte = 0x00;

    // pause in the gatt callbacks:
    public boolean pauseEnabled = false;
    /**
     * Sleep taken by pauseBeforeSend at the start of several gatt callbacks when pauseEnabled is
     * set.
     */
    public int pauseMs = 1000;

    // response delay:
    public boolean responseDelayEnabled = false;
    /**
     * Sleep in onDataReceived before a reply is handled, when responseDelayEnabled is set.
     */
    public int responseDelayMs = 50;

    /**
     * Initializing follows the init command, DataUpdating lasts while pages go out, Terminating
     * follows the terminate command, and Completing follows its acknowledgement; ResetIdling is
     * the value set by resetState2.
     */
    public enum DfuState {
        ResetIdling,
        Initializing,
        DataUpdating,
        Terminating,
        Completing;
    }

    public McuDfuController() {
        if (bleController != null) {
            bleController.writeDelayEnabled = false;
            bleController.writeDelayMillis = 50;
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                String.format(", BleGatt=(%s)", bleController);
    }
    public final String describeState() {
        return String.format("(State=%s, Page=%d, Progress=%d/%d)",
                state, page, progress, pageCount);
    }
    /**
     * Returns the input itself when padding is off; otherwise returns a new mtuSize array with the
     * payload at the front and padByte after it. For example, the 5-byte init payload gets 15
     * bytes of padding with mtuSize 20.
     */
    public final byte[] padPage(byte[] bytes) {
        if (!padEnabled) return bytes;
        else {
            byte[] paddedBytes = new byte[mtuSize];
            Arrays.fill(paddedBytes, padByte);
            System.arraycopy(bytes, 0,
                    paddedBytes, 0, bytes.length);
            return paddedBytes;
        }
    }
    /**
     * Ignores the top bit, so 0x7A, 0x7B and the error forms 0xFA and 0xFB all count; onResponse
     * tests the top bit separately to tell them apart.
     */
    public static boolean isCommandByte(byte b) {
        b &= 0x7F;
        return (b == 0x7A) || (b == 0x7B);
    }

    //----------------------------------------------------------
    //      transfer protocol stuff
    //----------------------------------------------------------
    public static final byte[] INIT_PAYLOAD = {
            (byte)0xB9, (byte)0x51, (byte)0x90, (byte)0x28
    };
    /**
     * Two 0xFF bytes that take the place of a page number in the terminate command.
     */
    public static final byte[] TERMINATE_TAG = {
            (byte)0xFF, (byte)0xFF
    };
    /**
     * Page number read from TERMINATE_TAG the same way onResponse reads the page field of a reply,
     * so a reply that echoes the terminate tag compares equal.
     */
    public final static int LAST_PAGE_ID =
            ByteUtils.readInt(
                    TERMINATE_TAG, 0, TERMINATE_TAG.length);

    /**
     * Drops the firmware, pages and checksums under lock and leaves state, page and progress to
     * resetState2; checkDevice calls it before loading a new file.
     */
    public final void resetTransfer() {
        synchronized (lock) {
            DfuState lastState = state;
            DfuState nextState = DfuState.ResetIdling;

            firmware = null;
            totalPages = 0;
            pages = null;
            pageCount = 0;
            pageChecksums = null;
            checksumSum = 0;
            checksum = 0;
        } //synchronized
    }
    /**
     * Puts the transfer cursor back to its start under lock without touching the loaded firmware.
     */
    public final void resetState2() {
        synchronized (lock) {
            state = DfuState.ResetIdling;
            page = 0;
            pendingCommand = null;
            progress = 0;
            lastPercent = 0;
        } //synchronized
    }
    /**
     * The protocol's state machine: reads the reply, moves state, page and progress, and stores
     * the next frame in pendingCommand. Its callers in gattCallback send pendingCommand right
     * after it returns; it does not take lock.
     */
    public static void onResponse(final McuDfuController controller,
                                   final byte[] aResponse) {
        ByteUtils.toHex(aResponse); //log
        controller.describeState(); //log

        // A null reply, or one shorter than 3 bytes, restarts the handshake in the else branch
        // below; onDescriptorWritten passes null on purpose to build the first command.
        if ((aResponse != null) && (aResponse.length >= 3)) {
            byte[] response = PacketFormatter.instance.
                    formatFromReceive(aResponse);
            // Byte 0 is the command echo and byte 1 the error code; a 0x7B reply carries its page
            // number in bytes 2 and 3.
            byte command = response[0];
            byte errorCode = response[1];

            // Success needs a command byte with the top bit clear and error code 0, so inside this
            // branch command is exactly 0x7A or 0x7B.
            if (isCommandByte(command) &&
                    ((command & 0x80) != 0x80) && (errorCode == 0)) {
                // 0x7A is accepted only while Initializing; in any other state it reaches the last
                // branch, which only logs, so pendingCommand stays and the previous frame is sent
                // again.
                if ((command == (byte)0x7A) // started
                        && (controller.state == DfuState.Initializing)) {
                    controller.state = DfuState.DataUpdating;
                    controller.page = 0;
                    controller.pendingCommand =
                            controller.getUpdatePageData(controller.page);
                    controller.progress = 0;
                }
                else if (command == (byte)0x7B) { // data updated
                    int respPage = ByteUtils.readInt(response, 2, 2);

                    // Completion needs both the terminate-tag page number and the Terminating
                    // state; page and progress then jump to pageCount, so the percentage reaches
                    // 100 and a later disconnect counts as done.
                    if ((respPage == LAST_PAGE_ID) // completing
                            && (controller.state == DfuState.Terminating)) {
                        controller.state = DfuState.Completing;
                        controller.page = controller.pageCount;
                        controller.pendingCommand = null;
                        controller.progress = controller.pageCount;
                    }
                    else {
                        // The device's page number is taken over, and the next page is counted
                        // from it; for example, a reply for page 3 while page is 4 makes 3 the
                        // base.
                        if (respPage != controller.page) {
                            String.format(".PageMismatch(%d!=%d)",
                                    respPage, controller.page);

                            controller.page = respPage;
                        }

                        // Acknowledging the last page sent sends the 7-byte terminate command,
                        // padded to mtuSize: 0x7B, the two 0xFF bytes, pageCount (2 bytes),
                        // checksum (2 bytes). In interleaved order with an odd pageCount (above 1)
                        // the last page sent is the last odd one, pageCount - 2.
                        if (controller.page == ((controller.interleaved && (controller.pageCount > 1)
                                && ((controller.pageCount % 2) == 1)) ?
                                (controller.pageCount - 2) : (controller.pageCount - 1))) {
                            controller.state = DfuState.Terminating;

                            byte[] payload;
                            payload = ByteUtils.concat(
                                    ByteUtils.concat(new byte[]{(byte) 0x7B},
                                            TERMINATE_TAG),
                                    ByteUtils.intToBytes(controller.pageCount, 2));
                            payload = ByteUtils.concat(payload,
                                    ByteUtils.intToBytes(controller.checksum, 2));
                            payload = controller.padPage(payload);

                            controller.pendingCommand = PacketFormatter.instance.
                                    formatToSend(payload);
                        } else {
                            controller.state = DfuState.DataUpdating;

                            // Interleaved order sends even pages first, then jumps to page 1 and
                            // sends the odd ones. With pageCount 6 the order is 0, 2, 4, 1, 3, 5,
                            // with pageCount 5 it is 0, 2, 4, 1, 3.
                            // progress counts acknowledged pages, not the page index.
                            if (controller.interleaved) {
                                // Reaching or passing pageCount ends the even pass; for example,
                                // from page 4 with pageCount 6 the next page is 1.
                                if ((controller.page + 2) >= controller.pageCount) {
                                    controller.page = 1;
                                    controller.progress += 1;
                                }
                                else {
                                    controller.page += 2;
                                    controller.progress += 1;
                                }
                            } else  {
                                controller.page += 1;
                                controller.progress += 1;

                                if (controller.skipEmptyPages) {
                                    // skip pages with no content; the last page is sent
                                    // even when empty, since its acknowledgement leads to the
                                    // terminate command:
                                    while ((controller.page < (controller.pageCount - 1)) &&
                                            (controller.pageChecksums[controller.page] == 0)) {
                                        // Skipped pages still count toward progress, so the
                                        // percentage follows the page position.
                                        controller.page += 1;
                                        controller.progress += 1;
                                    }
                                }
                            }

                            // getUpdatePageData returns null for an out-of-range page or a frame
                            // of unexpected length, and then null is what gets sent.
                            controller.pendingCommand =
                                    controller.getUpdatePageData(controller.page);
                        }
                    }
                }
                else {
                    Log.e(controller.getLogTag(),
                            "updateStatePerResponse.ThisCannotHappen");
                }
            }
            else if (isCommandByte(command) &&
                    ((command & 0x80) == 0x80)) {
                Log.e(controller.getLogTag(),
                        "updateStatePerResponse" +
                                String.format(".ErrorResponse(%d, %s).ResendLast",
                                        command, errorCode));
            }
            else {
                // Any reply that is not a 0x7A or 0x7B command byte clears pendingCommand, so the
                // following send gets null.
                controller.pendingCommand = null;
            }
        }
        else { // init
            // The init frame is 0x7A plus INIT_PAYLOAD, padded to mtuSize; the device's 0x7A reply
            // then starts page 0.
            controller.state = DfuState.Initializing;
            controller.page = 0;
            byte[] payload = ByteUtils.concat(new byte[] {(byte)0x7A}, INIT_PAYLOAD);
            payload = controller.padPage(payload);
            controller.pendingCommand = PacketFormatter.instance.formatToSend(payload);
            controller.progress = 0;
        }

        controller.describeState(); //log
        ByteUtils.toHex(controller.pendingCommand); //log
    }
    /**
     * Blocks the calling gatt callback thread for pauseMs when pausing is on; an interrupt is only
     * logged and the callback goes on.
     */
    public static void pauseBeforeSend(final McuDfuController controller) {
        if (controller.pauseEnabled) {
            try {
                Thread.sleep( controller.pauseMs);
            }
            catch (InterruptedException e) {
                Log.e(controller.getLogTag(),
                        "InterruptedException = " + e.getMessage());
            }
        }
    }

    //----------------------------------------------------------
    //      lifecycle callbacks
    //----------------------------------------------------------

    // checkDevice():
    @Override
    public boolean checkDevice() {
        // The path and the Bluetooth address are checked before the file is read, and each failure
        // has its own result code.
        if (!DfuController.isValidFilePath(filePath)) {
            Log.e(getLogTag(),
                    "mySetupInit.!isValidFilePath = " + filePath);
            setResult(ResultCode.FileNotFound);
            return false;
        }
        else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(getLogTag(),
                    "mySetupInit.!isValidAddress = " + address);
            setResult(ResultCode.InvalidAddress);
            return false;
        }

        // read in the firmware package:
        byte[] bytes = null;
        // Reads the whole file in 16384-byte chunks; any failure is printed and leaves bytes null,
        // which the length check below turns into FileInconsistent.
        try (InputStream is = new FileInputStream(filePath)) {

            byte[] buffer = new byte[16384]; // 128 * 128
            int len;
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1)
                byteArrayOutputStream.write(buffer, 0, len);
            bytes = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // load the firmware data:
        int size = 0;
        {
            int len = (bytes != null) ? bytes.length : 0;

            // Empty files and files whose length is not a multiple of 128 only log here; size
            // stays 0, and the check after this block rejects them.
            if (len == 0) {
                Log.e(getLogTag(),
                        "setData.NullData");
            }
            else if ((len % 128) != 0) {
                LogHelper.logValue
                        (LogHelper.newMessage("setData.InvalidLength = "),
                        len,
                        getLogTag());
            }
            else {
                // reset previous data:
                resetTransfer();

                // process each page:
                firmware = bytes;
                totalPages = firmware.length / 128;
                // The first 128 pages (16384 bytes) are not sent. A 20480-byte file gives
                // totalPages 160 and pageCount 32, copied from offsets 16384 to 20479; a file of
                // 16384 bytes or less gives 0 pages and is rejected.
                pageCount = Math.max(0, totalPages - (128));
                pages = new byte[pageCount][];
                pageChecksums = new int[pageCount];
                size = pageCount;
                for (int i = 0; i < pageCount; i++) {
                    int offset = (i * 128) + 16384; // 0x4000;
                    pages[i] = Arrays.copyOfRange(firmware,
                            offset,
                                    offset + 128);
                }
                len = firmware.length;

                // calculate checksums:
                if ((pages == null) || (pages.length == 0)) {
                    Log.e(getLogTag(),
                            "calculateCheckSum.NullData");
                } else {
                    checksumSum = 0;

                    for (int i = 0; i < pageCount; i++) {
                        pageChecksums[i] = 0;

                        if (pages[i] == null || (pages[i].length == 0)) {
                            Log.e(getLogTag(),
                                    "calculateCheckSum.NullPage");
                        }
                        else {
                            for (int bb = 0; bb < 128; bb++) {
                                // Each byte is masked to 0..255, so each page sum lies in
                                // 0..32640; for example, a page of all 0xFF sums to 128 * 255 =
                                // 32640.
                                pageChecksums[i] += ((int) pages[i][bb] & 0xFF);
                            }

                            checksumSum += pageChecksums[i];
                        }
                    }

                    // Only the low 16 bits are kept: three all-0xFF pages sum to 97920, which
                    // gives 97920 - 65536 = 32384.
                    checksum = (int) (0xFFFF & checksumSum);
                }

                // log: checksum:
                String.format(".CheckSum = %d = %d", checksumSum, checksum);
            }
        }
        // size equals pageCount, so a value of 0 covers every load failure above.
        if (size <= 0) {
            Log.e(getLogTag(),
                    "mySetupInit.!setData = " + filePath);
            setResult(ResultCode.FileInconsistent);
            return false;
        }

        // initialize the controller:
        try {
            // The client is built with gattCallback, which carries on the setup once connectTo
            // leads to a connection; any exception here is reported as ControllerError.
            bleController = new BleGattClient(
                    activity,
                    WatchConfig.INSTANCE.
                            deviceNameKey,
                    WatchConfig.INSTANCE.
                            deviceOrientation,
                    WatchConfig.INSTANCE.
                            screenLockPairCode,
                    gattCallback);

            bleController.connectTo(address);
        }
        catch (Exception e) {
            LogHelper.logException(e, LogHelper.newMessage("mySetupInit.Exception = "),
                    getLogTag());
            setResult(ResultCode.ControllerError);
            return false;
        }

        // done: setup:
        return true;
    }

    // performTask():
    @Override
    public boolean performTask() {
        // Returns true without doing anything; the gatt callbacks drive the transfer.
        return true;
    }

    /**
     * If the client is valid, sends pendingCommand again; otherwise disconnects and reconnects. It
     * records CommandError or ConnectionLost as the result either way and returns what send or
     * reconnect reports.
     */
    @Override
    public boolean doWork() {
        boolean started = true;

        if (!(bleController == null)) {
            if (bleController.isValid()) { // connected
                started = bleController.send(pendingCommand);
                setResult(ResultCode.CommandError);
            }
            else {
                bleController.disconnect();
                started = bleController.
                        reconnect();

                // primary error:
                setResult(ResultCode.ConnectionLost);
            }
        }
        else {
            started = false;

            // primary error:
            Log.e(getLogTag(),
                    "myRetryLogic.mBleController.null");
            setResult(ResultCode.ControllerError);
        }

        // done: start DFU sequence:
        return (started);
    }

    /**
     * Disconnects and releases the client; always returns true.
     */
    @Override
    public boolean validateTransfer() {
        // connection cleanup:
        if (!(bleController == null)) {
            bleController.disconnect();
          bleController = null;
        }

        return true;
    }

    /**
     * Clears the transfer cursor first, then the firmware data, so the next checkDevice starts
     * from scratch.
     */
    @Override
    public boolean finishTask() {
        // cleanup:
        resetState2();
        resetTransfer();

        return true;
    }

    //----------------------------------------------------------
    //      gatt stuff
    //----------------------------------------------------------
    public BleGattListener gattCallback = new BleGattListener() {
        @Override
        public void onConnectionStateChanged(int aStatus, int aState, boolean isEver) {
            String.format(".onGattConnectionStatusChange(%d, %d, %s)",
                    aStatus,
                    aState,
                    isEver);
            pauseBeforeSend(McuDfuController.this);

            // connected: discover the services:
            boolean wasBondingError =
                    (aStatus == 0) && (aState == 2);
            // State 0 is disconnected; it counts as done only after the completing reply or once
            // progress reaches pageCount. Any other change, including a failed connect, records
            // ConnectionLost.
            boolean done = (aState == 0) &&
                    ((state == DfuState.Completing) ||
                            (progress >= pageCount));
            if (wasBondingError) {
                if (bleController.gatt == null) {
                    Log.e("DFU.BleGatt", "discoverChannel.mBleGatt.Null");
                } else
                    bleController.gatt.discoverServices();
            }

            // primary error:
            else if (!done) {
                setResult(ResultCode.ConnectionLost);
            }

            // successfully done:
            else {
                sendResult(ResultCode.SuccessComplete);
            }
        }

        @Override
        public void onServicesDiscovered(boolean aSuccess) {
            String.format(".onGattConnectionInitializeResult(%s)", aSuccess);
            pauseBeforeSend(McuDfuController.this);

            // primary error:
            if (!aSuccess)
                setResult(ResultCode.BleGattError);

            // read pair key from device:
            else {
                // Instead of reading a characteristic, this calls onCharacteristicRead on the
                // client's listener directly to go on to notification setup; in this class's
                // onCharacteristicRead the arguments only go into a format string.
                if (bleController.listener == null) {
                    Log.e("DFU.BleGatt", "readPairKey.mCallBack.Null");
                } else
                    bleController.listener.
                            onCharacteristicRead(false, false);
            }
        }

        @Override
        public void onCharacteristicRead(boolean aSuccess, boolean isEver) {
            // If gatt, characteristic or descriptor is missing, only a log follows and the
            // transfer never starts.
            String.format(".onPairKeyCharacteristicReadResult(%s, %s)",
                    aSuccess, isEver);

            // not ready:
            if ((bleController.gatt == null) ||
                    (bleController.characteristic == null) ||
                    (bleController.descriptor == null))
                Log.e("DFU.BleGatt", "discoverChannel.mIsReady.Not");

            // notification:
            else
                try {
                    // no response:
                    bleController.characteristic.
                            setWriteType(BluetoothGattCharacteristic.
                                    WRITE_TYPE_NO_RESPONSE);

                    // enable notification:
                    bleController.descriptor.
                            setValue(
                            BluetoothGattDescriptor.
                                    ENABLE_NOTIFICATION_VALUE);
                    // Write without response is set before the notification flag. The descriptor
                    // is written only if setCharacteristicNotification succeeds, and
                    // onDescriptorWritten then starts the transfer; otherwise no further step
                    // follows.
                    if (bleController.gatt.setCharacteristicNotification(
                            bleController.characteristic,
                            true)) {
                        bleController.gatt.writeDescriptor(bleController.descriptor);

                        // done: wait for onDescriptorWritten() call:
                    }
                } catch (Exception e) {
                    LogHelper.logException(e, LogHelper.newMessage("discoverChannel.Exception = "),
                            "DFU.BleGatt");
                }
        }

        @Override
        public void onDescriptorWritten(boolean aSuccess) {
            pauseBeforeSend(McuDfuController.this);

            // primary error:
            if (!aSuccess)
                setResult(ResultCode.BleGattError);

            // start DFU sequence:
            else {
                // Reports the current percentage; then onResponse with null queues the init
                // command, which is sent at once.
                sendProgress(lastPercent);
                onResponse(McuDfuController.this, null);
                bleController.send(pendingCommand);
            }
        }

        // Data whose first byte is 0xFF is skipped without a reply. Everything else, including
        // replies too short to parse, goes to onResponse and triggers a send.
        @Override
        public void onDataReceived(byte[] aData) {
            // invalid or async info:
            if ((aData == null) || (aData.length == 0) ||
                    (aData[0] == (byte)0xFF)) {
                // ignore this:
            }
            else {
                // delay response:
                if (responseDelayEnabled)
                    try {
                        Thread.sleep(responseDelayMs);
                    } catch (InterruptedException e) {
                        Log.e(getLogTag(),
                                "InterruptedException = " + e.getMessage());
                    }

                // resume DFU sequence:
                onResponse(McuDfuController.this, aData);
                // Sends whatever onResponse left, which is null after the completing reply or an
                // unrecognised one.
                bleController.send(pendingCommand);

                // progress:
                int percent = (int) (((double) progress / pageCount) * 100.0);
                // percent is progress over pageCount, truncated; for example, 7 of 32 pages gives
                // 21.875 and so 21, and sendProgress is called only when the value changes.
                if (percent != lastPercent) {
                    lastPercent = percent;
            sendProgress(lastPercent);
                }
            }
        }

        @Override
        public void onBonded() {
        }
    };

    /**
     * Builds a page frame: 0x7B, then the page number and pageCount in two bytes each, then the
     * 128 page bytes, 133 bytes in all; PacketFormatter must turn it into 140 bytes. Returns null
     * for a page outside 0..pageCount-1 or for any other length, and the frame is not padded.
     */
    public final byte[] getUpdatePageData(int page) {
        byte[] pageData = null;

        if ((page < 0) || (page >= pageCount))
            Log.e(getLogTag(),
                    "getUpdatePageData.InvalidPage = " + page);
        else {
            byte[] data = new byte[] { 0x7B };
            data = ByteUtils.concat(data, ByteUtils.intToBytes(page, 2));
            data = ByteUtils.concat(data, ByteUtils.intToBytes(pageCount, 2));
            data = ByteUtils.concat(data, pages[page]);
            if ((data == null) || (data.length != 133))
                LogHelper.logValue
                        (LogHelper.newMessage("getUpdatePageData.InvalidPageLoadLength = "),
                        (data != null) ? data.length : 0,
                        getLogTag());
            else {
                // done: format and log:
                pageData = PacketFormatter.instance.formatToSend(data);

                // 7+133*1
                if ((pageData == null) || (pageData.length != 140)) {
                    LogHelper.logValue
                            (LogHelper.newMessage("getUpdatePageData.InvalidPageDataLength = "),
                            (pageData != null) ? pageData.length : 0,
                            getLogTag());
                    pageData = null;
                }
            }
        }

        // done:
        return pageData;
    }
}
