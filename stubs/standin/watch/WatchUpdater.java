// Stand-in for the smart watch's update side (its boot loader), the part of StandInWatch that takes
// firmware updates (no watch can be attached here). After the switch command (112, mode 1 radio or
// 2 main chip) it ends the link and advertises the service data of that mode's update service UUID
// (settings dfuBleServiceUuid / dfuMcuServiceUuid) holding its update identifier (system attribute
// 6). In main-chip update mode it serves the update channel (service deviceNameKey, write/notify
// characteristic deviceOrientation, descriptor screenLockPairCode), with the same packet framing
// as the normal link, and takes the image as the app's McuDfuController sends it: init, 128-byte
// pages, then terminate with the page count and the checksum (low 16 bits of the byte sum), which
// it checks before it keeps the image, goes back to normal mode and ends the link. The radio update
// is the work of Nordic's DFU service against a device; radioUpdate stands in for that pair: it
// takes the image the service was started with and reports to the app as the library does,
// through the library's local broadcasts. A taken image brings its version (system attribute 3
// main chip, 4 radio) when it carries one: the images of ours (the app's assets/firmware) start
// with "VERSION=", the version and a 0 byte; in the main-chip image that is the first page sent,
// in the radio package (a Nordic DFU zip) its application image, the .bin entry.
package standin.watch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.settings.WatchConfig;
import no.nordicsemi.android.dfu.DfuBaseService;

public class WatchUpdater extends PacketLink {

    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_RADIO = 1;
    public static final byte MODE_MCU = 2;

    public static final int PAGE_SIZE = 128;
    /** Errors in a refusal (0xFA / 0xFB, the error, the page): no init yet, bad page, bad checksum. */
    public static final byte NOT_STARTED = 1;
    public static final byte BAD_PAGE = 2;
    public static final byte BAD_CHECKSUM = 3;

    private static final byte[] INIT_KEY = {(byte) 0xB9, 0x51, (byte) 0x90, 0x28};
    private static final byte[] VERSION_TAG = "VERSION=".getBytes(StandardCharsets.US_ASCII);

    private final StandInWatch watch;
    public byte mode = MODE_NORMAL;
    /** The images last taken and checked; null until an update completes. */
    public byte[] mcuImage;
    public byte[] radioImage;
    /** How many times a terminate was refused for a bad checksum. */
    public int checksumRefusals;

    private boolean started;
    private byte[][] pages;

    public WatchUpdater(StandInWatch watch) {
        this.watch = watch;
    }

    /** Called after the watch answered a command on the normal link: a granted switch ends it. */
    public void afterReply(byte[] command, byte[] answer, StandInWatch.Radio link) {
        if (command[0] == 112 && answer != null && answer.length == 1 && answer[0] == 112) {
            switchTo(command[5]);
            if (link != null) {
                link.drop();
            }
        }
    }

    /** The watch restarts in the given mode (its boot loader for 1 and 2). */
    public void switchTo(byte newMode) {
        mode = newMode;
        started = false;
        pages = null;
    }

    /**
     * The raw advertisement of the current mode: in an update mode the flags, the update service's
     * 128-bit service data (AD type 0x21) holding the update identifier, and the name; in normal
     * mode the watch's own.
     */
    public byte[] advertisement() {
        if (mode == MODE_NORMAL) {
            return watch.advertisement();
        }
        WatchConfig config = WatchConfig.INSTANCE;
        UUID service = UUID.fromString(mode == MODE_RADIO ? config.dfuBleServiceUuid : config.dfuMcuServiceUuid);
        return StandInWatch.advertisement(service, watch.firmware.attributes.get((byte) 6), watch.name);
    }

    /** A fresh copy of the main-chip update service, as a phone discovers it on each connection. */
    public BluetoothGattService gattService() {
        WatchConfig config = WatchConfig.INSTANCE;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(config.deviceNameKey),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(config.deviceOrientation),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(config.screenLockPairCode),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        return service;
    }

    @Override
    String descriptorUuid() {
        return WatchConfig.INSTANCE.screenLockPairCode;
    }

    /** One packet written to the update characteristic, gathered as on the normal link. */
    public void onWrite(UUID uuid, byte[] packet) {
        if (mode != MODE_MCU || !uuid.equals(UUID.fromString(WatchConfig.INSTANCE.deviceOrientation))
                || packet == null || packet.length < 2) {
            return;
        }
        byte[] message = gather(packet);
        if (message != null) {
            StandInWatch.Radio link = reply(handle(message));
            // A checked image is kept and the watch restarts in normal mode.
            if (link != null && mode == MODE_NORMAL) {
                link.drop();
            }
        }
    }

    /**
     * One main-chip update command: init 7A B9 51 90 28 (answered 7A 00); page 7B page count
     * data[128] (answered 7B 00 page); terminate 7B FF FF count checksum (answered 7B 00 FF FF once
     * the checksum over all pages, those never sent counting as zeros, matches). Refusals carry
     * bit 7 on the code, the error, and the page.
     */
    private byte[] handle(byte[] message) {
        if (message[0] == 0x7A) {
            if (message.length < 5 || !Arrays.equals(Arrays.copyOfRange(message, 1, 5), INIT_KEY)) {
                return new byte[]{(byte) 0xFA, NOT_STARTED};
            }
            started = true;
            pages = null;
            return new byte[]{0x7A, 0};
        }
        if (message[0] != 0x7B || message.length < 5) {
            return null;
        }
        int page = readLe(message, 1);
        int count = readLe(message, 3);
        if (!started) {
            return refusal(NOT_STARTED, page);
        }
        if (page == 0xFFFF) {
            if (message.length < 7 || pages == null || count != pages.length) {
                return refusal(BAD_PAGE, page);
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            int sum = 0;
            for (byte[] data : pages) {
                byte[] bytes = (data != null) ? data : new byte[PAGE_SIZE];
                for (byte b : bytes) {
                    sum += b & 0xFF;
                }
                image.write(bytes, 0, bytes.length);
            }
            if ((sum & 0xFFFF) != readLe(message, 5)) {
                checksumRefusals++;
                return refusal(BAD_CHECKSUM, page);
            }
            mcuImage = image.toByteArray();
            takeVersion((byte) 3, mcuImage);
            started = false;
            pages = null;
            mode = MODE_NORMAL;
            return new byte[]{0x7B, 0, (byte) 0xFF, (byte) 0xFF};
        }
        if (pages == null && count > 0) {
            pages = new byte[count][];
        }
        if (pages == null || count != pages.length || page >= count || message.length < 5 + PAGE_SIZE) {
            return refusal(BAD_PAGE, page);
        }
        pages[page] = Arrays.copyOfRange(message, 5, 5 + PAGE_SIZE);
        return new byte[]{0x7B, 0, (byte) page, (byte) (page >> 8)};
    }

    /**
     * The radio update as Nordic's DFU service runs it against this watch, started with the
     * library's extras (device address, file path). Reports as the library does: the states
     * connecting, starting and enabling the boot loader, percentages while the image goes over,
     * validating, disconnecting and completed; or an error broadcast when this watch is not in
     * radio update mode under that address (device disconnected) or the file can't be read.
     */
    public void radioUpdate(Context context, Intent service) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        String address = service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        if (mode != MODE_RADIO || !watch.address.equals(address)) {
            broadcasts.sendBroadcast(error(address, DfuBaseService.ERROR_DEVICE_DISCONNECTED));
            return;
        }
        byte[] image;
        try {
            image = Files.readAllBytes(Paths.get(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)));
        } catch (IOException | RuntimeException e) {
            broadcasts.sendBroadcast(error(address, DfuBaseService.ERROR_FILE_NOT_FOUND));
            return;
        }
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_CONNECTING));
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_STARTING));
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_ENABLING_DFU_MODE));
        int percent = 0;
        for (int sent = 0; sent < image.length; ) {
            sent = Math.min(image.length, sent + 4096);
            if (sent * 100 / image.length != percent) {
                percent = sent * 100 / image.length;
                broadcasts.sendBroadcast(progress(address, percent));
            }
        }
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_VALIDATING));
        radioImage = image;
        takeVersion((byte) 4, radioApplication(image));
        mode = MODE_NORMAL;
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_DISCONNECTING));
        broadcasts.sendBroadcast(progress(address, DfuBaseService.PROGRESS_COMPLETED));
    }

    /** The watch runs the image's version from now on, if the image carries one. */
    private void takeVersion(byte attribute, byte[] image) {
        if (image == null || image.length <= VERSION_TAG.length
                || !Arrays.equals(Arrays.copyOf(image, VERSION_TAG.length), VERSION_TAG)) {
            return;
        }
        int end = VERSION_TAG.length;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        watch.firmware.attributes.put(attribute, Arrays.copyOfRange(image, VERSION_TAG.length, end));
    }

    /** The application image of a radio package (a zip): its .bin entry; null if there is none. */
    private static byte[] radioApplication(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith(".bin")) {
                    return in.readAllBytes();
                }
            }
        } catch (IOException e) {
            // not a zip: no version to take
        }
        return null;
    }

    private static Intent progress(String address, int data) {
        return new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
    }

    private static Intent error(String address, int error) {
        return new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
    }

    private static byte[] refusal(byte error, int page) {
        return new byte[]{(byte) 0xFB, error, (byte) page, (byte) (page >> 8)};
    }

    private static int readLe(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
