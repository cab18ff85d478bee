package dfu.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.watch.RobolectricWatchLink.advance;
import static standin.watch.RobolectricWatchLink.pump;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.listener.ActEntryListener;
import app.ble.listener.BatteryListener;
import app.ble.listener.CalEntryListener;
import app.ble.listener.ConnectionCallback;
import app.ble.listener.EntryListener;
import app.ble.listener.GoalEntryListener;
import app.ble.listener.ScanResultListener;
import app.ble.listener.SysAttListener;
import app.ble.listener.SysStsListener;
import app.ble.scan.PostBleScanner;
import app.ble.status.ConnectError;
import app.device.cmd.ActivityEntry;
import app.device.cmd.BaseObj;
import app.device.cmd.BatteryInfo;
import app.device.cmd.CalendarEntry;
import app.device.cmd.GoalEntry;
import app.device.cmd.SysAttribute;
import app.device.cmd.SysStatus;
import app.device.cmd.TimeConfig;
import app.device.cmd.WorldClockList;
import app.settings.WatchConfig;
import device.command.CommandBuilder;
import standin.watch.RobolectricWatchLink;
import standin.watch.StandInWatch;
import standin.watch.WatchFirmware;

/** The watch link, through NormalModeController, against the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NormalModeControllerTest {

    private Context context;
    private StandInWatch watch;
    private RobolectricWatchLink link;
    private NormalModeController controller;
    /**
     * Holds "paired <bool>", "connected <pairKeyMissing>" and "<error> <code>" in the order they
     * arrive; disconnects add nothing.
     */
    private final List<String> connectionEvents = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Settings load first because the link and these tests read WatchConfig.INSTANCE values
        // such as service and characteristic UUIDs.
        WatchConfig.INSTANCE.loadSettings(context);
        watch = new StandInWatch("D0:5C:7A:00:00:42", "Watch 42", 1_700_000_000L);
        // Building the link bonds the watch's device, stores its advertisement with the LE scanner
        // shadow and routes every GATT client opened to the device through the link.
        link = new RobolectricWatchLink(context, watch);
        controller = new NormalModeController(context);
        // Registered before any connection so the first bond and connect events are recorded.
        controller.addCreateConnectionListener(new ConnectionCallback() {
            public void onConnected(boolean pairKeyMissing) { connectionEvents.add("connected " + pairKeyMissing); }
            public void onBondChanged(boolean paired) { connectionEvents.add("paired " + paired); }
            public void onDisconnected() { }
            public void onError(ConnectError error, int code) { connectionEvents.add(error + " " + code); }
        });
    }

    @After
    public void tearDown() {
        // The reconnect loop is stopped before the connection is reset.
        controller.stopReconnect();
        controller.resetConnection();
        // pump idles the main looper once before it checks its condition, so callbacks posted by
        // the reset run before the next test.
        pump(() -> true);
    }

    /** Connects as the service does (scheduleReconnect) and waits until commands can go out. */
    private void connect() {
        // Called with the watch's address, as the service calls it.
        controller.scheduleReconnect(false, watch.address);
        // The bonded watch is subscribed to 3 s after the pair key reads 1.
        assertTrue(pump(() -> controller.gattController.mainHandler.hasCallbacks(controller.gattController.enableNotificationsRunnable)));
        advance(3000);
        // pump gives up after 5 s of real time, which fails the assertion.
        assertTrue(pump(controller::isReady));
    }

    private void send(int code, BaseObj request) {
        // The controller's protocol builds the command bytes from the code and request, and the
        // GATT controller writes them to the watch.
        controller.gattController.sendCommand(((CommandBuilder) controller.protocol).createCommand((byte) code, request));
    }

    /** Sends the command and waits for the reply its listener receives. */
    private <T extends BaseObj> T ask(int code, BaseObj request, AtomicReference<T> reply, EntryListener listener) {
        // Cleared so the pump waits for this command's reply; several tests reuse one reference,
        // and a stale reply would end the wait at once.
        reply.set(null);
        // The listener is added before sending so a reply that comes quickly is not missed.
        controller.addCommandListener((byte) code, listener);
        send(code, request);
        assertTrue("no reply to command " + code, pump(() -> reply.get() != null));
        // Removed so a later ask with the same code does not leave two listeners writing into
        // references.
        controller.removeCommandListener((byte) code, listener);
        return reply.get();
    }

    private BaseObj ack(int code, BaseObj request) {
        AtomicReference<BaseObj> reply = new AtomicReference<>();
        // For commands whose reply is a plain BaseObj acknowledgement, the reference's setter
        // serves as the listener.
        return ask(code, request, reply, reply::set);
    }

    @Test
    public void scanFindsTheWatchByItsServiceData() {
        PostBleScanner scanner = new PostBleScanner(context);
        scanner.setFilter(UUID.fromString(WatchConfig.INSTANCE.jsonSchema), WatchConfig.INSTANCE.featureFlags);
        List<String> found = new ArrayList<>();
        scanner.addScanResultListener(new ScanResultListener() {
            public void onScanResult(BluetoothDevice device, byte[] data, int rssi, Map<UUID, byte[]> serviceData) {
                // Bytes 2 and 3 form a little-endian 16-bit model id: data[2] = 0x34 and data[3] =
                // 0x12 give 0x1234.
                found.add(device.getAddress() + " model " + ((data[2] & 0xFF) | data[3] << 8));
            }
            public void onScanFinished() { }
        });
        // The assertion follows without pumping the looper, so the stored result reaches the
        // callback while the scan starts.
        assertTrue(scanner.prepareAdapter(true, false));
        assertEquals(Arrays.asList(watch.address + " model " + WatchConfig.INSTANCE.modelIds[0]), found);

        // Another vendor's id in the filter finds nothing.
        found.clear();
        // The scan is stopped and started again so the changed filter applies.
        scanner.prepareAdapter(false, false);
        scanner.setFilter(UUID.fromString(WatchConfig.INSTANCE.jsonSchema), (short) 0x0101);
        scanner.prepareAdapter(true, false);
        assertTrue(found.isEmpty());
    }

    @Test
    public void connectsReadsThePairKeyAndSubscribes() {
        connect();
        // The bond change comes before the connect event.
        assertEquals(Arrays.asList("paired true", "connected false"), connectionEvents);
        assertTrue(watch.subscribed);
    }

    @Test
    public void setsTheTimeWhichClearsTheInvalidTimeStatus() {
        connect();
        AtomicReference<SysStatus> status = new AtomicReference<>();
        SysStsListener statusListener = new SysStsListener() {
            public void onReceive(SysStatus s) { status.set(s); }
        };
        // Flag 8 of the status bits is set while the watch's time has not been set.
        assertTrue(SysStatus.hasFlag(ask(1, null, status, statusListener).statusBits, 8));

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(1_700_003_600_000L);
        // 1_700_003_600_000 ms becomes 1_700_003_600 s on the watch, and GMT+05:30, 330 minutes,
        // becomes 330 / 15 = 22 quarter hours.
        BaseObj reply = ack(3, new TimeConfig(now, TimeZone.getTimeZone("GMT+05:30")));
        assertTrue(reply.success);
        assertEquals(1_700_003_600L, watch.firmware.epochSeconds);
        assertEquals(22, watch.firmware.zoneQuarterHours);
        assertFalse(SysStatus.hasFlag(ask(1, null, status, statusListener).statusBits, 8));
    }

    @Test
    public void setsAndReadsTheDailyGoal() {
        connect();
        assertTrue(ack(18, new GoalEntry(8000)).success);
        AtomicReference<GoalEntry> goal = new AtomicReference<>();
        GoalEntry read = ask(19, null, goal, new GoalEntryListener() {
            public void onReceive(GoalEntry g) { goal.set(g); }
        });
        assertEquals(8000, read.target);
        // The read reply carries the target set above and the firmware's step count for the day.
        assertEquals(watch.firmware.stepsToday, read.value);
    }

    @Test
    public void readsTheBattery() {
        connect();
        // The firmware's values are set directly so the reply must carry them.
        watch.firmware.batteryStatus = 1;
        watch.firmware.batteryLevel = 64;
        AtomicReference<BatteryInfo> battery = new AtomicReference<>();
        BatteryInfo info = ask(14, null, battery, new BatteryListener() {
            public void onReceive(BatteryInfo b) { battery.set(b); }
        });
        assertEquals(1, info.status);
        assertEquals(64, info.level);
    }

    @Test
    public void readsActivityEntriesUntilTheWatchHasNoMore() {
        connect();
        AtomicReference<ActivityEntry> entry = new AtomicReference<>();
        ActEntryListener listener = new ActEntryListener() {
            public void onReceive(ActivityEntry a) { entry.set(a); }
        };
        List<Long> steps = new ArrayList<>();
        ActivityEntry read;
        // Reads repeat until the first unsuccessful reply; that reply is kept in read for the
        // error check below.
        while ((read = ask(20, null, entry, listener)).success) {
            steps.add(read.steps);
            // State is 1 for the first two entries and 0 for the third, the last one held.
            assertEquals(steps.size() == 3 ? 0 : 1, read.state);
        }
        assertEquals(Arrays.asList(420L, 1310L, 875L), steps);
        assertEquals(WatchFirmware.NO_MORE_DATA, read.errorCode);
    }

    @Test
    public void setsWorldClocks() {
        connect();
        WorldClockList clocks = new WorldClockList(Arrays.asList("Kolkata", "Los Angeles", "Reykjavik"),
                Arrays.asList(19800, -28800, 0));
        assertTrue(ack(6, clocks).success);
        assertEquals(Arrays.asList("Kolkata", "Los Angeles", "Reykjavik"), watch.firmware.clockLabels);
        // Offsets in seconds become quarter hours: 19800 / 900 = 22, -28800 / 900 = -32, 0 stays
        // 0.
        assertEquals(Arrays.asList(22, -32, 0), watch.firmware.clockOffsets);
    }

    @Test
    public void readsAndSetsCalendarEntries() {
        connect();
        AtomicReference<CalendarEntry> list = new AtomicReference<>();
        CalEntryListener listener = new CalEntryListener() {
            public void onReceive(CalendarEntry c) { list.set(c); }
        };
        // A new watch holds no calendar entries.
        assertTrue(ask(9, null, list, listener).ids.isEmpty());

        assertTrue(ack(8, new CalendarEntry(7001, (byte) 1, "Dentist", "12 Harbour Road, Floor 3",
                1_700_100_000_000L, 15)).success);
        assertTrue(ack(8, new CalendarEntry(7002, (byte) 1, "Standup", "", 1_700_200_000_000L, 10)).success);
        // After this request with type 4 the list below no longer holds 7001.
        assertTrue(ack(8, new CalendarEntry(7001, (byte) 4)).success);

        assertEquals(Arrays.asList(7002L), ask(9, null, list, listener).ids);
        WatchFirmware.CalendarEvent standup = watch.firmware.calendar.get(7002L);
        assertEquals("Standup", standup.title);
        // The start time in milliseconds, 1_700_200_000_000, is kept in seconds.
        assertEquals(1_700_200_000L, standup.startSeconds);
        assertEquals(10, standup.duration);
    }

    @Test
    public void readsTheSystemAttributes() {
        connect();
        AtomicReference<SysAttribute> attribute = new AtomicReference<>();
        SysAttListener listener = new SysAttListener() {
            public void onReceive(SysAttribute a) { attribute.set(a); }
        };
        // Each known attribute id is asked for in turn and must come back with the firmware's
        // bytes for it.
        for (byte id : SysAttribute.knownAttributes) {
            SysAttribute read = ask(21, new SysAttribute(id), attribute, listener);
            assertEquals(id, read.attribute);
            assertArrayEquals(watch.firmware.attributes.get(id), read.value);
        }
    }

    @Test
    public void reassemblesAReplySplitOverSeveralPackets() {
        connect();
        for (long id = 1; id <= 6; id++) {
            WatchFirmware.CalendarEvent event = new WatchFirmware.CalendarEvent();
            event.title = "Event " + id;
            // Ids are reduced modulo 0xFFFFFFFF to fit 4 bytes: id 5 gives 5_000_000_035 -
            // 4_294_967_295 = 705_032_740.
            watch.firmware.calendar.put(id * 1_000_000_007L % 0xFFFFFFFFL, event);
        }
        // Code, count and six 4-byte ids make 26 bytes: two packets.
        AtomicReference<CalendarEntry> list = new AtomicReference<>();
        CalendarEntry read = ask(9, null, list, new CalEntryListener() {
            public void onReceive(CalendarEntry c) { list.set(c); }
        });
        assertTrue(read.success);
        assertEquals(new ArrayList<>(watch.firmware.calendar.keySet()), read.ids);
    }

    @Test
    public void reportsAnErrorReply() {
        connect();
        // No entry 99 exists, so the request with type 4 fails.
        BaseObj reply = ack(8, new CalendarEntry(99, (byte) 4));
        assertFalse(reply.success);
        assertEquals(WatchFirmware.REQUEST_NOT_FOUND, reply.errorCode);
        // The link goes on: the next command is answered.
        assertTrue(ack(35, null).success);
    }

    @Test
    public void aLostLinkEndsTheConnection() {
        connect();
        List<Boolean> states = new ArrayList<>();
        // Each connection status change adds its boolean to states.
        controller.addConnectionStatusListener(states::add);
        // The link reports status 8, a connection timeout, and disconnects the watch, which ends
        // its subscription.
        link.loseLink();
        assertTrue(pump(() -> !states.isEmpty()));
        assertFalse(controller.isReady());
        assertFalse(states.get(0));
        // The lost link is reported as ConnectWatchFailed with code -1, as the last event.
        assertEquals(ConnectError.ConnectWatchFailed + " -1", connectionEvents.get(connectionEvents.size() - 1));
        assertFalse(watch.subscribed);
    }
}
