/*
 * Runs the radio firmware update through DfuBleController against a StandInWatch. setUp writes a
 * 40000-byte random image to a temporary file and gives the controller an activity, a listener,
 * the address and the file. startAndRunService starts the update, waits for the service start the
 * controller requests, and hands that intent to the watch's updater to run. Progress and results
 * reach the StatusCallback, which adds them to lists that the tests poll with pump, and advance
 * moves the work handler's time so delayed steps fire.
 */
package dfu.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.watch.RobolectricWatchLink.advance;
import static standin.watch.RobolectricWatchLink.pump;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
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
import com.hp.bluetoothservices.DfuRadioNordicService;
import standin.watch.StandInWatch;
import standin.watch.WatchUpdater;

/**
 * The radio update, through DfuBleController: it starts Nordic's DFU service, whose work against
 * the watch the stand-in takes over, and follows the library's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DfuBleControllerTest {

    private static final String ADDRESS = "D0:5C:7A:00:00:42";

    private Application application;
    private StandInWatch watch;
    private DfuBleController ble;
    private byte[] image;
    /**
     * Copy-on-write lists, because the callback may add to them from another thread while the test
     * reads them.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<ResultCode> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        WatchConfig.INSTANCE.loadSettings(application);
        watch = new StandInWatch(ADDRESS, "Watch 42", 1_700_000_000L);
        image = new byte[40000];
        // A fixed seed gives the same image on every run.
        new Random(11).nextBytes(image);
        File file = File.createTempFile("watch_radio", ".zip");
        Files.write(file.toPath(), image);

        ble = new DfuBleController();
        // The controller gets an activity that Robolectric has taken through setup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ble.setActivity(activity);
        ble.setListener(new StatusCallback() {
            public void onProgress(int percent) { progress.add(percent); }
            public void onResult(ResultCode code) { results.add(code); }
        });
        ble.setAddress(ADDRESS);
        ble.setFile(file.getPath());
    }

    @After
    public void tearDown() {
        // Disposes of the controller's work thread, so it does not outlive the test.
        ble.disposeThreadHandler();
    }

    /** Starts the update; the service it starts is handed to the watch, as the library would run it. */
    private Intent startAndRunService() throws InterruptedException {
        // setupInit must succeed before launchRun is called.
        assertTrue(ble.setupInit());
        ble.launchRun();
        Intent service = null;
        // The service start arrives from the controller's own thread, so the test polls 2500 times
        // at 2 ms, about 5 s. If it never comes, service stays null and the next line fails.
        for (int i = 0; i < 2500 && service == null; i++) {
            Thread.sleep(2);
            service = shadowOf(application).getNextStartedService();
        }
        assertEquals(DfuRadioNordicService.class.getName(), service.getComponent().getClassName());
        // The watch's updater takes the started intent and runs the update it describes.
        watch.updater.radioUpdate(application, service);
        return service;
    }

    @Test
    public void progressAndSuccessReachTheListener() throws Exception {
        // Radio mode is switched on here and not in the failure test.
        watch.updater.switchTo(WatchUpdater.MODE_RADIO);
        startAndRunService();

        // Progress must reach 100 before the success is looked for.
        assertTrue(pump(() -> progress.contains(100)));
        // The success follows the completed state after 2 s.
        advance(2000);
        assertTrue(pump(() -> results.contains(ResultCode.SuccessComplete)));
        // A 10 reported before the 100 shows that intermediate progress arrives, and in order.
        assertTrue(progress.contains(10) && progress.indexOf(10) < progress.indexOf(100));
        // The watch kept exactly the bytes written to the file.
        assertArrayEquals(image, watch.updater.radioImage);
    }

    @Test
    public void aLibraryErrorEndsTheUpdateAfterItsOneTry() throws Exception {
        // The watch never switched to update mode: the library can't reach its boot loader.
        assertTrue(ble.configRetry(1000, 1));
        // The service is started and handed to the watch while it is still out of update mode.
        startAndRunService();

        // The controller records the library error at once, while the listener hears nothing until
        // the next try falls due.
        assertTrue(pump(() -> ble.mResult == ResultCode.LibraryError));
        // The next try falls due 1 s later, by the clock and by the work handler's time.
        Thread.sleep(1000);
        advance(1000);
        assertTrue(pump(() -> !results.isEmpty()));
        assertEquals(ResultCode.LibraryError, results.get(0));
        // No second service start follows, since with configRetry given 1 the error ends the
        // update. No image reached the watch.
        assertNull(shadowOf(application).getNextStartedService());
        assertNull(watch.updater.radioImage);
    }
}
