/*
 * Runs the main-chip update through McuDfuController against a StandInWatch already switched to
 * MCU update mode, with a RobolectricUpdateLink carrying its traffic. setUp writes a random image
 * of 16 KiB plus three 128-byte pages to a temporary file and gives the controller its activity,
 * listener, address and file. start launches the update and waits until the first try has run.
 * Each test then polls with pump for a result and compares the watch's kept image with the part
 * past the skipped 16 KiB. Flags such as interleaved, skipEmptyPages and garbleNextPage are set
 * before start to pick the case.
 */
package dfu.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.watch.RobolectricUpdateLink.pump;
import static standin.watch.RobolectricWatchLink.advance;

import android.app.Activity;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.listener.StatusCallback;
import app.ble.status.ResultCode;
import app.settings.WatchConfig;
import standin.watch.RobolectricUpdateLink;
import standin.watch.StandInWatch;
import standin.watch.WatchUpdater;

/** The main-chip update, through McuDfuController, against the stand-in watch in update mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class McuDfuControllerTest {

    private static final String ADDRESS = "D0:5C:7A:00:00:42";
    /** The first 16 KiB of an image are not sent; three 128-byte pages follow. */
    private static final int SKIPPED = 16384;

    private StandInWatch watch;
    private RobolectricUpdateLink link;
    private McuDfuController mcu;
    private byte[] image;
    /**
     * Copy-on-write lists, because the callback may add to them from the work thread while the
     * test reads them.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<ResultCode> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WatchConfig.INSTANCE.loadSettings(context);
        watch = new StandInWatch(ADDRESS, "Watch 42", 1_700_000_000L);
        // The watch is in update mode before the link is made, so the first try finds it ready.
        watch.updater.switchTo(WatchUpdater.MODE_MCU);
        link = new RobolectricUpdateLink(context, watch);
        // 16384 + 384 bytes, of which only the last 384, the three pages, reach the watch.
        image = new byte[SKIPPED + 3 * 128];
        // A fixed seed gives the same image on every run.
        new Random(7).nextBytes(image);
        File file = File.createTempFile("watch_mcu", ".bin");
        Files.write(file.toPath(), image);

        mcu = new McuDfuController();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mcu.setActivity(activity);
        mcu.setListener(new StatusCallback() {
            public void onProgress(int percent) { progress.add(percent); }
            public void onResult(ResultCode code) { results.add(code); }
        });
        mcu.setAddress(ADDRESS);
        mcu.setFile(file.getPath());
    }

    @After
    public void tearDown() {
        mcu.disposeThreadHandler();
    }

    /** Starts the update as MasterDfuController does and lets its first try run. */
    private void start() throws InterruptedException {
        assertTrue(mcu.setupInit());
        mcu.launchRun();
        // The first try runs at once on the work thread; the link it finds is not up yet.
        while (mcu.mLastRunTime == 0) {
            Thread.sleep(2);
        }
    }

    @Test
    public void updatesTheMainChipAndReportsSuccess() throws Exception {
        start();

        assertTrue(pump(() -> results.contains(ResultCode.SuccessComplete)));
        // The watch holds every byte past the skipped 16 KiB, in order.
        assertArrayEquals(Arrays.copyOfRange(image, SKIPPED, image.length), watch.updater.mcuImage);
        // After a successful update the watch is back in normal mode.
        assertEquals(WatchUpdater.MODE_NORMAL, watch.updater.mode);
        // The last progress reported is 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void aChunkWriteTheLinkRefusesIsSentAgainByTheNextTry() throws Exception {
        // configRetry gets 1000 and 3, and the test expects the next try 1 s after the refused
        // write, as its wait below shows.
        assertTrue(mcu.configRetry(1000, 3));
        start();
        // The first page is on its way: the link refuses the write of its next chunk, then takes writes again.
        assertTrue(pump(() -> mcu.state == McuDfuController.DfuState.DataUpdating));
        // Busy fails the next characteristic write while the first page is being sent.
        shadowOf(mcu.bleController.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // Runs the pending write so that it meets the refusal before writes succeed again.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mcu.bleController.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);

        // The next try falls due 1 s later, by the clock and by the work handler's time.
        Thread.sleep(1000);
        advance(1000);
        assertTrue(pump(() -> results.contains(ResultCode.SuccessComplete)));
        // The retry sent the refused chunk again, and all 384 bytes arrived intact.
        assertArrayEquals(Arrays.copyOfRange(image, SKIPPED, image.length), watch.updater.mcuImage);
    }

    @Test
    public void aBadChecksumIsRefusedAndNeverTakenForSuccess() throws Exception {
        // The link corrupts the next page on its way, so the watch refuses its checksum.
        link.garbleNextPage = true;
        start();

        // The app answers a refusal by sending the terminate command again.
        assertTrue(pump(() -> watch.updater.checksumRefusals >= 2));
        // The controller is still terminating: it neither completes nor reports success while
        // refusals continue.
        assertEquals(McuDfuController.DfuState.Terminating, mcu.state);
        assertFalse(results.contains(ResultCode.SuccessComplete));
        // Nothing is stored, and the watch stays in MCU update mode.
        assertNull(watch.updater.mcuImage);
        assertEquals(WatchUpdater.MODE_MCU, watch.updater.mode);
    }

    @Test
    public void interleavedOrderSendsTheOddPagesOfAnOddCount() throws Exception {
        // Interleaved order with three pages, an odd count, must still deliver every page in its
        // place.
        mcu.interleaved = true;
        start();

        assertTrue(pump(() -> results.contains(ResultCode.SuccessComplete)));
        assertArrayEquals(Arrays.copyOfRange(image, SKIPPED, image.length), watch.updater.mcuImage);
    }

    @Test
    public void skippingEmptyPagesStillSendsTheLastPage() throws Exception {
        mcu.skipEmptyPages = true;
        // Pages two and three are made all zero, so only the first page carries data.
        Arrays.fill(image, SKIPPED + 128, image.length, (byte) 0);
        // The image is rewritten to the controller's own file, so the zero pages are what it
        // reads.
        Files.write(new File(mcu.filePath).toPath(), image);
        start();

        assertTrue(pump(() -> results.contains(ResultCode.SuccessComplete)));
        // The watch's image equals all 384 bytes, the zero last page included.
        assertArrayEquals(Arrays.copyOfRange(image, SKIPPED, image.length), watch.updater.mcuImage);
    }
}
