/*
 * Synchronises upcoming phone calendar events to a BLE-connected watch in two phases. readCalendar
 * requests the ids stored on the watch. calendarReadListener diffs those ids against goldenRef, a
 * fresh map of phone events, and against sentCache, the events last confirmed as written, then
 * fills setQueue with delete, add and update entries. writeNextEvent sends one entry at a time,
 * and setCalendarListener advances only after each acknowledgement. Flags under stateLock record
 * which reply is awaited, readTimeout ends a stalled step, and listeners receive true when the
 * queue drains or false on any failure.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.util.LogHelper;
import dfu.ble.NormalModeController;
import app.ble.listener.CalEntryListener;
import app.ble.listener.EntryListener;
import app.core.calendar.CalendarHelper;
import calendar.access.CalendarAccess;
import device.model.CalEventInfo;
import app.device.cmd.BaseObj;
import app.device.cmd.CalendarEntry;
import app.model.FilterType;
import app.model.NotificationCategory;
import device.command.CommandBuilder;
import app.settings.WatchConfig;

import com.hp.controller.MainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class CalendarSyncHelper {
    public MainService service;
    /**
     * Set by readCalendar; when true, the read reply queues a delete for every id on the watch
     * instead of diffing.
     */
    public boolean deleteAllPending;
    /**
     * Delete-all choice of a readCalendar call that arrived while a sync was running, replayed
     * later by retryRead.
     */
    public boolean deleteAllRetry;
    /**
     * Set at the start of a read and cleared only by resetState, so it stays true through the
     * whole write phase and defers new reads until the sync ends, fails or times out.
     */
    public boolean readInProgress;
    /**
     * True between sending the read request and its reply; unlike readInProgress, it is cleared as
     * soon as the reply arrives.
     */
    public boolean readPending;
    /**
     * Id of the entry in flight, used to copy its goldenRef event into sentCache once the write
     * succeeds.
     */
    public long currentEventId;
    public List<SyncListener> listeners;
    /**
     * Main-looper handler that runs the timeout and retry runnables.
     */
    public Handler handler;
    /**
     * True between sending a write and receiving its acknowledgement.
     */
    public boolean setPending;
    /**
     * True while the entry in flight has type 4, whose success must not be recorded in sentCache.
     */
    public boolean deleteStep;
    public List<Long> readEventIds;
    /**
     * Phone-side events that should be on the watch, keyed by calendarId.
     */
    public Map<Long, CalEventInfo> goldenRef;
    /**
     * Entries waiting to be written, consumed head first by writeNextEvent.
     */
    public Queue<CalendarEntry> setQueue;
    /**
     * Events believed to be on the watch, with the content last written, used to detect changes
     * between syncs.
     */
    public Map<Long, CalEventInfo> sentCache;
    public final Object stateLock = new Object();

    public interface SyncListener {
        void onSyncFinished(boolean z);
    }

    /**
     * Shared by the read and write steps: if no reply removes it within 5000 ms, the sync is reset
     * and reported as failed.
     */
    public Runnable readTimeout = () -> {
        resetState();
        notifyListeners(false);
    };

    /**
     * The stored delete-all flag is taken and cleared under the lock before retrying, so a later
     * deferred call can set it again.
     */
    public Runnable retryRead = new Runnable() {
        @Override
        public void run() {
            boolean deleteAll;
            synchronized (CalendarSyncHelper.this.stateLock) {
                deleteAll = CalendarSyncHelper.this.deleteAllRetry;
                CalendarSyncHelper.this.deleteAllRetry = false;
            }
            CalendarSyncHelper.this.readCalendar(deleteAll);
        }
    };

    public CalendarSyncHelper(MainService aMainService) {
        if (aMainService == null) {
            Log.e("CalendarSyncHelper", "aMainService.null");
            return;
        }
        this.service = aMainService;
        // The listeners are registered under codes 8 and 9, the same codes passed to createCommand
        // for writes and reads below.
        aMainService.addDeviceListener((byte) 8, this.setCalendarListener);
        this.service.addDeviceListener((byte) 9, this.calendarReadListener);
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList();
        this.readEventIds = new LinkedList();
        this.goldenRef = new HashMap();
        this.setQueue = new LinkedList();
        this.sentCache = new HashMap();
        resetState();
    }

    public void addListener(SyncListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(SyncListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Clearing readPending and setPending makes any late reply be ignored; deleteAllRetry is left
     * untouched so a scheduled retry keeps its argument.
     */
    public final void resetState() {
        synchronized (this.stateLock) {
            this.deleteAllPending = false;
            this.readInProgress = false;
            this.readPending = false;
            this.setPending = false;
            this.deleteStep = false;
            this.currentEventId = 0;
        }
    }

    /**
     * Returns its argument so callers can report and return the outcome in one statement.
     */
    public final boolean notifyListeners(boolean z) {
        if (this.listeners != null && this.listeners.size() > 0) {
            for (SyncListener listener : this.listeners) {
                listener.onSyncFinished(z);
            }
        }
        return z;
    }

    public boolean readCalendar(boolean aDeleteAll) {
        String.format(".aDeleteAll=%s", new Object[]{Boolean.valueOf(aDeleteAll)});
        // Reports failure at once when there is no service, no BLE link, or the service's
        // syncTriggered flag is set.
        if (this.service == null || !this.service.isBleConnected() || this.service.syncTriggered) {
            resetState();
            return notifyListeners(false);
        } else if (this.readInProgress) {
            synchronized (this.stateLock) {
                this.deleteAllRetry = aDeleteAll;
            }
            this.handler.removeCallbacks(this.retryRead);
            this.handler.postDelayed(this.retryRead, 10000);
            return false;
        } else {
            synchronized (this.stateLock) {
                // All three flags change together under the lock before the request is sent.
                this.deleteAllPending = aDeleteAll;
                this.readInProgress = true;
                this.readPending = true;
            }
            // The timeout is armed before sending; if the controller is missing or not ready the
            // command is never sent, and this timeout ends the sync with false.
            this.handler.postDelayed(this.readTimeout, 5000);
            MainService mainService = this.service;
            if (mainService.controller != null && mainService.isBleConnected()) {
                NormalModeController controller = mainService.controller;
                if (controller.isReady()) {
                    byte[] command = ((CommandBuilder) controller.protocol).createCommand((byte) 9, null);
                    controller.gattController.sendCommand(command);
                } else {
                    Log.e("NormalModeController", "readCalendar.NotConnected");
                }
            } else {
                Log.e("MainService", "readCalendar.NotConnected");
            }
            // True only means a read was started; the outcome arrives through the listeners.
            return true;
        }
    }

    /**
     * Orders events by the moment their alert fires, start time minus alert offset, both in
     * milliseconds. Example: a 10:00 start with a 15-minute alert (9:45) sorts before a 10:10
     * start with a zero offset.
     */
    public static int compareEvents(CalEventInfo a, CalEventInfo b) {
        return (int) ((a.startTime - a.alertMinutes) - (b.startTime - b.alertMinutes));
    }

    public final void writeNextEvent() {
        String.format(".ListSize(GoldenRef=%d, SetQueue=%d, SentCache=%d)", new Object[]{Integer.valueOf(this.goldenRef.size()), Integer.valueOf(this.setQueue.size()), Integer.valueOf(this.sentCache.size())});
        // An empty queue means every entry was acknowledged, so the sync finishes with true.
        if (this.setQueue.isEmpty()) {
            resetState();
            notifyListeners(true);
            return;
        }
        // The head entry is removed before sending, so a failed write is not resent; the whole
        // sync fails instead.
        CalendarEntry poll = this.setQueue.poll();
        synchronized (this.stateLock) {
            // Flags are set before sending so the acknowledgement handler knows which entry it
            // answers.
            this.deleteStep = poll.type == (byte) 4;
            this.currentEventId = poll.id;
            this.setPending = true;
        }
        // Each write gets its own 5000 ms timeout, removed by setCalendarListener when the reply
        // arrives.
        this.handler.postDelayed(this.readTimeout, 5000);
        MainService mainService = this.service;
        if (mainService.controller != null && mainService.isBleConnected()) {
            NormalModeController controller = mainService.controller;
            if (controller.isReady()) {
                byte[] command = ((CommandBuilder) controller.protocol).createCommand((byte) 8, poll);
                controller.gattController.sendCommand(command);
            } else {
                Log.e("NormalModeController", "setCalendar.NotConnected");
            }
        } else {
            Log.e("MainService", "setCalendar.NotConnected");
        }
    }

    public EntryListener setCalendarListener = new EntryListener() {
        @Override
        public void onReceive(BaseObj aResponse) {
            String.format("(%s)", new Object[]{aResponse.toString()});
            // Replies arriving when no write is awaited, such as after a timeout reset, are
            // ignored.
            if (CalendarSyncHelper.this.setPending) {
                synchronized (CalendarSyncHelper.this.stateLock) {
                    CalendarSyncHelper.this.setPending = false;
                }
                CalendarSyncHelper.this.handler.removeCallbacks(CalendarSyncHelper.this.readTimeout);
                if (aResponse.success) {
                    // Successful deletes are not cached; a successful add or update stores the
                    // goldenRef event under the sent id, so the next sync compares against what
                    // was written.
                    if (!CalendarSyncHelper.this.deleteStep) {
                        CalendarSyncHelper.this.sentCache.put(Long.valueOf(CalendarSyncHelper.this.currentEventId), CalendarSyncHelper.this.goldenRef.get(Long.valueOf(CalendarSyncHelper.this.currentEventId)));
                    }
                    CalendarSyncHelper.this.writeNextEvent();
                    return;
                }
                // A rejected write aborts the rest of the queue and reports false.
                Log.e("CalendarSyncHelper", LogHelper.newBuilder("mSetCalendarListener.onReceive").append(String.format("(%s)", new Object[]{aResponse.toString()})).toString());
                CalendarSyncHelper.this.resetState();
                CalendarSyncHelper.this.notifyListeners(false);
            }
        }
    };
    public CalEntryListener calendarReadListener = new CalEntryListener() {
        @Override
        public void onReceive(CalendarEntry aResponse) {
            String.format("(isSuccess=%s, %s)", new Object[]{Boolean.valueOf(aResponse.success), aResponse.toString()});
            if (CalendarSyncHelper.this.readPending) {
                synchronized (CalendarSyncHelper.this.stateLock) {
                    CalendarSyncHelper.this.readPending = false;
                }
                CalendarSyncHelper.this.handler.removeCallbacks(CalendarSyncHelper.this.readTimeout);
                // Ids from any earlier read are dropped before this reply's list is taken.
                CalendarSyncHelper.this.readEventIds.clear();
                // Error code 3 is handled the same as success, and its ids are used.
                if (aResponse.success || aResponse.errorCode == 3) {
                    CalendarSyncHelper.this.readEventIds.addAll(aResponse.ids);
                    if (CalendarSyncHelper.this.deleteAllPending) {
                        // With nothing on the watch to delete, delete-all finishes at once with
                        // true.
                        if (CalendarSyncHelper.this.readEventIds.size() == 0) {
                            CalendarSyncHelper.this.resetState();
                            CalendarSyncHelper.this.notifyListeners(true);
                            return;
                        }
                        // After a delete-all nothing is known to be on the watch, so the cache is
                        // emptied and every watch id is queued with type 4.
                        CalendarSyncHelper.this.sentCache.clear();
                        CalendarSyncHelper.this.setQueue.clear();
                        for (Long longValue : CalendarSyncHelper.this.readEventIds) {
                            CalendarEntry calendarEntry = new CalendarEntry(longValue.longValue(), (byte) 4);
                            CalendarSyncHelper.this.setQueue.add(calendarEntry);
                        }
                        String.format(".Result(deleteCnt[%d] = {%s}", new Object[]{Integer.valueOf(CalendarSyncHelper.this.setQueue.size()), CalendarSyncHelper.this.readEventIds});
                        CalendarSyncHelper.this.writeNextEvent();
                        return;
                    }
                    // Diff against a fresh phone snapshot: ids on the watch but missing from
                    // goldenRef are queued first as type-4 deletes, so they are sent before any
                    // add or update.
                    CalendarSyncHelper.this.goldenRef = CalendarSyncHelper.this.composeGoldenReferenceList();
                    String.format(".InputList(Read[%d]={%s}, Gold[%d]={%s}, Cache[%d]={%s})", new Object[]{Integer.valueOf(CalendarSyncHelper.this.readEventIds.size()), CalendarSyncHelper.this.readEventIds, Integer.valueOf(CalendarSyncHelper.this.goldenRef.size()), CalendarSyncHelper.this.goldenRef.keySet(), Integer.valueOf(CalendarSyncHelper.this.sentCache.size()), CalendarSyncHelper.this.sentCache.keySet()});
                    CalendarSyncHelper.this.setQueue.clear();
                    // Starts at the watch count, loses one per delete and gains one per add,
                    // giving the expected count afterwards; example: 5 on the watch, 2 deleted, 3
                    // added gives 6. Only the summary string uses it.
                    int size = CalendarSyncHelper.this.readEventIds.size();
                    // The four lists collect added, unchanged, updated and deleted ids, and are
                    // read only by the summary string.
                    ArrayList arrayList = new ArrayList();
                    ArrayList arrayList2 = new ArrayList();
                    ArrayList arrayList3 = new ArrayList();
                    ArrayList arrayList4 = new ArrayList();
                    for (Long longValue2 : CalendarSyncHelper.this.readEventIds) {
                        if (!CalendarSyncHelper.this.goldenRef.containsKey(longValue2)) {
                            CalendarEntry calendarEntry2 = new CalendarEntry(longValue2.longValue(), (byte) 4);
                            CalendarSyncHelper.this.setQueue.add(calendarEntry2);
                            size--;
                            arrayList4.add(longValue2);
                        }
                    }
                    // Events found unchanged, which become the new sentCache.
                    List<CalEventInfo> arrayList5 = new ArrayList();
                    for (CalEventInfo calEventInfo : CalendarSyncHelper.this.goldenRef.values()) {
                        int i;
                        // A positive configured ignore range replaces the event's own alert
                        // offset; both are milliseconds, so dividing by 60000 gives minutes, as in
                        // 900000 ms becoming 15.
                        int i2 = WatchConfig.INSTANCE.calendarEventIgnoreTimeRange;
                        if (i2 <= 0) {
                            i = calEventInfo.alertMinutes;
                        } else {
                            i = i2;
                        }
                        // Built with type 3; the branches below set type 2 for a changed event
                        // already on the watch, or type 1 for one the watch lacks, and unchanged
                        // events are not queued at all.
                        CalendarEntry calendarEntry22 = new CalendarEntry(calEventInfo.calendarId, (byte) 3, calEventInfo.title, calEventInfo.place, calEventInfo.startTime, i / 60000);
                        // Ids already on the watch are compared field by field; the others are
                        // queued as adds.
                        if (CalendarSyncHelper.this.readEventIds.contains(calEventInfo.calendarId)) {
                            // Each field that differs from the last written copy appends text to
                            // str, so any difference makes str non-empty.
                            CalEventInfo calEventInfo2 = CalendarSyncHelper.this.sentCache.get(calEventInfo.calendarId);
                            String str = "";
                            if (calEventInfo2 != null) {
                                if (calEventInfo.eventId != calEventInfo2.eventId) {
                                    str = LogHelper.formatWith("EventID(%d != %d)", new Object[]{Long.valueOf(calEventInfo.eventId), Long.valueOf(calEventInfo2.eventId)}, LogHelper.newBuilder(""));
                                }
                                if (calEventInfo.sourceId != calEventInfo2.sourceId) {
                                    str = LogHelper.formatWith("SourceID(%d != %d)", new Object[]{Long.valueOf(calEventInfo.sourceId), Long.valueOf(calEventInfo2.sourceId)}, LogHelper.newBuilder(str));
                                }
                                if (!CalEventInfo.stringsEqual(calEventInfo.sourceKey, calEventInfo2.sourceKey)) {
                                    str = LogHelper.formatWith("DisplayName(%s != %s)", new Object[]{calEventInfo.sourceKey, calEventInfo2.sourceKey}, LogHelper.newBuilder(str));
                                }
                                if (calEventInfo.status != calEventInfo2.status) {
                                    str = LogHelper.formatWith("Status(%d != %d)", new Object[]{Integer.valueOf(calEventInfo.status), Integer.valueOf(calEventInfo2.status)}, LogHelper.newBuilder(str));
                                }
                                if (calEventInfo.startTime != calEventInfo2.startTime) {
                                    str = LogHelper.formatWith("StartTime(%d != %d)", new Object[]{Long.valueOf(calEventInfo.startTime), Long.valueOf(calEventInfo2.startTime)}, LogHelper.newBuilder(str));
                                }
                                if (calEventInfo.endTime != calEventInfo2.endTime) {
                                    str = LogHelper.formatWith("EndTime(%d != %d)", new Object[]{Long.valueOf(calEventInfo.endTime), Long.valueOf(calEventInfo2.endTime)}, LogHelper.newBuilder(str));
                                }
                                if (calEventInfo.alertMinutes != calEventInfo2.alertMinutes) {
                                    str = LogHelper.formatWith("RemindAlert(%d != %d)", new Object[]{Integer.valueOf(calEventInfo.alertMinutes), Integer.valueOf(calEventInfo2.alertMinutes)}, LogHelper.newBuilder(str));
                                }
                                if (!CalEventInfo.stringsEqual(calEventInfo.title, calEventInfo2.title)) {
                                    str = LogHelper.formatWith("Title(%s != %s)", new Object[]{calEventInfo.title, calEventInfo2.title}, LogHelper.newBuilder(str));
                                }
                                if (!CalEventInfo.stringsEqual(calEventInfo.place, calEventInfo2.place)) {
                                    str = LogHelper.formatWith("Location(%s != %s)", new Object[]{calEventInfo.place, calEventInfo2.place}, LogHelper.newBuilder(str));
                                }
                                if (!CalEventInfo.stringsEqual(calEventInfo.note, calEventInfo2.note)) {
                                    str = LogHelper.formatWith("Description(%s != %s)", new Object[]{calEventInfo.note, calEventInfo2.note}, LogHelper.newBuilder(str));
                                }
                                if (!CalEventInfo.stringsEqual(calEventInfo.timeZone, calEventInfo2.timeZone)) {
                                    str = LogHelper.formatWith("TimeZone(%s != %s)", new Object[]{calEventInfo.timeZone, calEventInfo2.timeZone}, LogHelper.newBuilder(str));
                                }
                            } else {
                                // With no cached copy the watch content is unknown, so the
                                // non-empty str forces an update.
                                str = "NullOrNotNull, ThatIsTheQuestion";
                            }
                            // An empty str means every compared field matched, so nothing is sent
                            // for this event.
                            if (str.isEmpty()) {
                                arrayList5.add(calEventInfo);
                                arrayList2.add(calEventInfo.calendarId);
                            } else {
                                calendarEntry22.type = (byte) 2;
                                CalendarSyncHelper.this.setQueue.add(calendarEntry22);
                                arrayList3.add(calEventInfo.calendarId);
                            }
                        } else {
                            calEventInfo.toString();
                            calendarEntry22.type = (byte) 1;
                            CalendarSyncHelper.this.setQueue.add(calendarEntry22);
                            size++;
                            arrayList.add(calEventInfo.calendarId);
                        }
                    }
                    String.format(".Result(addNewList[%d]={%s} + ignoreList[%d]={%s} + updateList[%d]={%s} + deleteList[%d]={%s}) = %d", new Object[]{Integer.valueOf(arrayList.size()), arrayList, Integer.valueOf(arrayList2.size()), arrayList2, Integer.valueOf(arrayList3.size()), arrayList3, Integer.valueOf(arrayList4.size()), arrayList4, Integer.valueOf(size)});
                    // sentCache is rebuilt from unchanged events only; updated and added events
                    // return one by one as their writes succeed in setCalendarListener.
                    CalendarSyncHelper.this.sentCache.clear();
                    for (CalEventInfo calEventInfo22 : arrayList5) {
                        CalendarSyncHelper.this.sentCache.put(calEventInfo22.calendarId, calEventInfo22);
                    }
                    // Starts the write phase; readInProgress stays true until the queue drains, a
                    // write fails or a timeout fires.
                    CalendarSyncHelper.this.writeNextEvent();
                    return;
                }
                Log.e("CalendarSyncHelper", LogHelper.newBuilder("mReadCalendarListener.onReceive").append(String.format("(%s)", new Object[]{aResponse.toString()})).toString());
                CalendarSyncHelper.this.resetState();
                CalendarSyncHelper.this.notifyListeners(false);
            }
        }
    };

    /**
     * Builds the map, keyed by calendarId, of up to eight upcoming events the watch should hold;
     * it never returns null, and with no service or no calendar permission the map is empty.
     */
    private Map<Long, CalEventInfo> composeGoldenReferenceList() {
        HashMap<Long, CalEventInfo> hashMap = new HashMap<>();
        if (this.service == null) {
            Log.e("CalendarSyncHelper", "composeGoldenReferenceList.mMainService.null");
        } else {
            // Filter values are compared below with each event's sourceId written in decimal; a
            // match excludes the event.
            List<String> list = this.service.getFilterValues(FilterType.CALENDAR_FILTER.code);
            if (list == null) {
                list = new LinkedList<>();
            }
            List<CalEventInfo> nearestEvents;
            // Without READ_CALENDAR permission no events are read, so the result is empty.
            if (ContextCompat.checkSelfPermission(this.service, "android.permission.READ_CALENDAR") == 0) {
                CalendarHelper calendarHelper = this.service.calendarHelper;
                CalendarAccess calendarAccess = calendarHelper.calendarAccess;
                if (calendarAccess != null) {
                    CalendarAccess repository = calendarAccess;
                    Cursor cursor;
                    if (repository.resolver == null) {
                        cursor = null;
                    } else {
                        // The instances/when URI takes its window as two millisecond path
                        // segments; rows are further limited to visible instances beginning after
                        // now, earliest first.
                        Uri.Builder builder = Uri.parse(CalendarContract.CONTENT_URI + "/instances/when").buildUpon();
                        long now = System.currentTimeMillis();
                        ContentUris.appendId(builder, now);
                        // look ahead two days
                        ContentUris.appendId(builder, 2 * 86400000L + now);
                        cursor = repository.resolver.query(builder.build(), CalendarAccess.eventProjection, LogHelper.concat("visible = 1 AND begin > ", now), null, "begin ASC");
                        if (cursor != null) {
                            cursor.moveToFirst();
                        }
                    }
                    nearestEvents = new LinkedList<>();
                    if (cursor != null && cursor.getCount() != 0) {
                        // Each row is read in place and the cursor is advanced at the end of the
                        // iteration, relying on the moveToFirst call above.
                        for (int index = 0; index < cursor.getCount(); index++) {
                            CalEventInfo event = new CalEventInfo();
                            // Column indexes must follow the order of eventProjection.
                            event.calendarId = cursor.getLong(0);
                            event.status = cursor.getInt(1);
                            event.startTime = cursor.getLong(2);
                            event.endTime = cursor.getLong(3);
                            event.eventId = cursor.getLong(4);
                            event.title = cursor.getString(5);
                            event.place = cursor.getString(6);
                            event.timeZone = cursor.getString(7);
                            event.note = cursor.getString(8);
                            event.sourceId = cursor.getLong(9);
                            event.sourceKey = cursor.getString(10);
                            // The reminder lookup uses the event id read from column 4, not the
                            // column-0 value stored as calendarId.
                            long eventId = event.eventId;
                            CalendarAccess reminderAccess = calendarHelper.calendarAccess;
                            int reminderMinutes;
                            if (reminderAccess == null) {
                                Log.e("DeviceService", "getEventReminderMinute.mCalendarAccess.null");
                                reminderMinutes = -1;
                            } else {
                                ContentResolver resolver = reminderAccess.resolver;
                                Cursor reminderCursor;
                                if (resolver == null) {
                                    reminderCursor = null;
                                } else {
                                    // Reminders are sorted by minutes ascending and only the first
                                    // row is read, so the smallest reminder is used; column 1 of
                                    // reminderProjection is taken as the minutes.
                                    reminderCursor = resolver.query(CalendarContract.Reminders.CONTENT_URI, CalendarAccess.reminderProjection, "event_id = '" + eventId + "'", null, "minutes ASC");
                                    if (reminderCursor != null) {
                                        reminderCursor.moveToFirst();
                                    }
                                }
                                // An event with no reminder row, or with no resolver, gets -1.
                                reminderMinutes = reminderCursor != null && reminderCursor.getCount() > 0 ? reminderCursor.getInt(1) : -1;
                                if (reminderCursor != null) {
                                    reminderCursor.close();
                                }
                            }
                            // Minutes become milliseconds, so a missing reminder becomes -60000
                            // and the event is later dropped by the i >= 0 check unless a positive
                            // ignore range is configured.
                            event.alertMinutes = reminderMinutes * 60000;
                            nearestEvents.add(event);
                            cursor.moveToNext();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    Log.e("DeviceService", "getNearestEvents.mCalendarAccess.null");
                    nearestEvents = null;
                }
            } else {
                nearestEvents = null;
            }
            if (nearestEvents == null) {
                nearestEvents = new LinkedList<>();
            }
            List<String> categoryFilter = this.service.getFilterValues(FilterType.CATEGORY_FILTER.code);
            if (categoryFilter == null) {
                categoryFilter = new LinkedList<>();
            }
            NotificationCategory notificationCategory = NotificationCategory.CALENDAR;
            // Listing CALENDAR in the category filter excludes every event.
            boolean z = !categoryFilter.contains("CALENDAR");
            LinkedList<CalEventInfo> linkedList = new LinkedList<>();
            List<CalEventInfo> linkedList2 = linkedList;
            // The clock is read once, so every event is judged against the same instant.
            long currentTimeMillis = System.currentTimeMillis();
            int i2 = WatchConfig.INSTANCE.calendarEventIgnoreTimeRange;
            for (CalEventInfo calEventInfo : nearestEvents) {
                // An event is kept only if its source is not filtered, the calendar category is
                // allowed, its offset is not negative and its alert moment is still in the future.
                if (!list.contains(String.format("%d", new Object[]{Long.valueOf(calEventInfo.sourceId)})) && z) {
                    int i;
                    if (i2 <= 0) {
                        i = calEventInfo.alertMinutes;
                    } else {
                        i = i2;
                    }
                    if (i >= 0) {
                        // Example: a 10:30 start with a 15-minute offset gives 10:15; if now is
                        // 10:20 the alert has passed and the event is skipped.
                        long j = calEventInfo.startTime - ((long) i);
                        if (j <= currentTimeMillis) {
                            String.format(".IgnoreRemindPassed(%d < %d)", new Object[]{Long.valueOf(j), Long.valueOf(currentTimeMillis)});
                        } else {
                            linkedList.add(calEventInfo);
                        }
                    }
                }
            }
            // With more than eight candidates they are sorted by alert time and the eight earliest
            // alerts kept; with eight or fewer the query order by begin time stays.
            if (linkedList.size() > 8) {
                Collections.sort(linkedList2, CalendarSyncHelper::compareEvents);
                linkedList2 = linkedList.subList(0, 8);
            }
            for (CalEventInfo calEventInfo2 : linkedList2) {
                // If two events share a calendarId the later one replaces the earlier, so the map
                // can hold fewer entries than the list.
                hashMap.put(calEventInfo2.calendarId, calEventInfo2);
            }
            String.format(".ListSize(Filter=%d, Near=%d, WillPass=%d, Result=%d)", new Object[]{Integer.valueOf(list.size()), Integer.valueOf(nearestEvents.size()), Integer.valueOf(linkedList2.size()), Integer.valueOf(hashMap.size())});
        }
        return hashMap;
    }
}
