/*
 * Tracks today's step count from the watch and builds per-day step lists and averages for month
 * charts. Observers subscribe through addObserver, which registers a device listener; goal-entry
 * replies then flow through notifyDailySteps to each observer and are persisted by saveDailySteps.
 * Polling or refreshDailySteps either asks the device for a goal entry or, when tracking is off or
 * BLE is disconnected, replays the stored count. queryMonthlySteps sends placeholder or cached
 * data first, then computes the month from today's count and the activity database, guarded by a
 * per-month pending set, and pushes chart data to the listener on the UI thread.
 */
package app.sync;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import app.util.LogHelper;
import app.util.ActivityUtils;
import app.ble.listener.GoalEntryListener;
import app.data.DataService;
import app.data.SharedPreferencesHelper;
import app.data.dao.ActivityRecordDao;
import app.data.query.ActivityQueries;
import app.device.cmd.GoalEntry;
import app.progress.fragments.MonthProgressFragment;
import app.settings.AppSettings;
import app.settings.WatchConfig;
import app.ui.views.ChartView;

import com.hp.controller.MainService;
import com.hp.wearable.ferrari.R;
import com.hp.wearable_template_app.views.BarChartView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityUtility {

    /**
     * Owner of settings, BLE state and storage; most methods return early or fall back to defaults
     * when it is null.
     */
    public MainService service;
    public ActivityListener listener;
    public final List<LongListener> observers = new ArrayList<>();
    public final Handler handler = new Handler();
    /**
     * Latest count passed to notifyDailySteps; computeMonthlySteps uses it for today's slot.
     */
    public long dailySteps = 0;
    /**
     * Set as a side effect of loadDailySteps from the stored update time.
     */
    public long dailyStepsUpdatedTime;
    /**
     * Only ever rises during a day; logPeakSteps stores it and resets it to zero.
     */
    public long peakDailySteps = 0;
    public Timer timer;
    /**
     * Device replies are dropped when null or unsuccessful; a successful value is broadcast first
     * and then persisted.
     */
    public GoalEntryListener goalEntryListener = new GoalEntryListener() {
        @Override
        public void onReceive(GoalEntry aGoalEntry) {
            if (aGoalEntry == null) {
                Log.e("MainService", "ActivityUtility, mGoalEntryListener.onReceive(), aGoalEntry is null");
                return;
            }

            if (aGoalEntry.success) {
                long steps = aGoalEntry.value;
                notifyDailySteps(steps);
                saveDailySteps(steps);
            }
        }
    };
    /**
     * The monthly cache is read or written only while this is true.
     */
    public boolean cacheEnabled = false;
    /**
     * Keyed by monthKey, so entries use the 1-based month.
     */
    public Map<String, MonthlySteps> monthlyCache = new HashMap<>();
    /**
     * Month keys whose computation is in progress; guarded by lock.
     */
    public Set<String> pendingQueries = new HashSet<>();
    public final Object lock = new Object();

    /**
     * dailyStepList has one entry per day, index 0 being day 1; averageStep is the total divided
     * by the days counted in computeMonthlySteps.
     */
    public class MonthlySteps {
        public MonthlySteps(List<Long> aDailyStepList, long aAverageStep) {
            dailyStepList = aDailyStepList;
            averageStep = aAverageStep;
        }

        public List<Long> dailyStepList;
        public long averageStep;
    }

    /**
     * sendMonthlyData casts this listener to MonthProgressFragment, so any other implementation
     * raises a ClassCastException there.
     */
    public interface ActivityListener {
        void showMonthData(int year, int month, MonthlySteps monthlySteps, ArrayList<ChartView.ChartItem> chartItemList, List<BarChartView.LineEntry> lineEntryList, float maxSteps);
    }

    public ActivityUtility(MainService aService) {
        service = aService;
    }

    // 1-based month of the current date.
    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The device listener is registered only on the empty-to-non-empty transition, so repeated
     * adds never register it twice.
     */
    public void addObserver(LongListener aObserver) {
        synchronized (observers) {
            // Subscribe to goal entry updates if this is the first observer.
            if (observers.size() == 0) {

                service.addDeviceListener((byte)0x13, goalEntryListener);
            }

            // Add the observer to the list if it's not already added.
            if (!observers.contains(aObserver)) {
                observers.add(aObserver);
            }
        }
    }

    /**
     * Unregisters whenever the list is empty after removal, including when the observer was never
     * added.
     */
    public void removeObserver(LongListener aObserver) {
        synchronized (observers) {
            // Remove the observer from the list.
            observers.remove(aObserver);

            // Unsubscribe from goal entry updates if this was the last observer.
            if (observers.size() == 0) {
                service.removeDeviceListener((byte)0x13, goalEntryListener);
            }
        }
    }

    /**
     * Replaces any running timer. The first run is immediate and then repeats every
     * aPollingInterval milliseconds; the TimerTask only posts work, so settings and BLE checks run
     * on the thread whose Looper this Handler was created on. A device read answers asynchronously
     * through goalEntryListener.
     */
    public void startPolling(long aPollingInterval) {
        if (service == null) {
            return;
        }

        // Make sure we have no active timer.
        stopPolling();

        // Create a new timer.
        timer = new Timer();

        // Start timer immediately.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Post the polling work to the handler.
                handler.post(() -> {
                    // If activity tracking is disabled in app settings, then by pass device,
                    // just notify with the data we have.
                    AppSettings settings = new AppSettings(service.getApplicationContext());
                    settings.load();
                    if (settings.activityTrackingEnabled && service.isBleConnected()) {
                        service.readGoalEntry();
                    } else {
                        long storedSteps = loadDailySteps();
                        notifyDailySteps(storedSteps);
                    }
                });

            }
        }, 0, aPollingInterval);
    }

    /**
     * Returns true only for the caller that claims the month; a second caller for the same month
     * gets false until finishQuerying removes the key.
     */
    public final boolean startQuerying(int year, int month) {
        synchronized (lock) {
            String.format("%s.prepareQuerying(%d, %d)", "ActivityUtility", year, month + 1);
            if (pendingQueries.contains(monthKey(year, month))) {
                String.format("%s, prepareQuerying() cancel the coming request, [year:%d, month:%d]", "ActivityUtility", year, month +1);
                return false;
            } else {
                pendingQueries.add(monthKey(year, month));
                return true;
            }
        }
    }

    /**
     * Must follow a successful startQuerying, otherwise that month can never be queried again.
     */
    public final void finishQuerying(int year, int month) {
        synchronized (lock) {
            if (pendingQueries.contains(monthKey(year, month))) {
                pendingQueries.remove(monthKey(year, month));
            }
        }
    }

    public void stopPolling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Same decision as one polling tick, but run once on the caller's thread.
     */
    public void refreshDailySteps() {
        // If activity tracking is disabled in app settings, then by pass device,
        // just notify with the data we have.
        AppSettings settings = new AppSettings(service.getApplicationContext());
        settings.load();
        if (settings.activityTrackingEnabled && service.isBleConnected()) {
            service.readGoalEntry();
        } else {
            long storedSteps = loadDailySteps();
            notifyDailySteps(storedSteps);
        }
    }

    /**
     * Returns the settings value dailyGoalStep narrowed to int, or aDefVal when there is no
     * service; sendMonthlyData uses it as the goal line.
     */
    public int getStoredSteps(int aDefVal) {
        int dailySteps = aDefVal;

        if (service != null) {
            AppSettings settings = new AppSettings(service.getApplicationContext());
            settings.load();
            dailySteps = (int)settings.dailyGoalStep;
        }

        return dailySteps;
    }

    /**
     * Observers are called while the observers lock is held, over a copy of the list, so a
     * one-shot observer (SyncReceiver's) can remove itself in onValue.
     */
    public final void notifyDailySteps(long aSteps) {
        dailySteps = aSteps;

        if (aSteps >= peakDailySteps) {
            peakDailySteps = aSteps;
        }

        // Notify observers with the daily steps
        synchronized (observers) {
            for (LongListener observer : new ArrayList<>(observers)) {
                observer.onValue(aSteps);
            }
        }
    }

    /**
     * Keeps the day's highest count, or the stored one when no read happened since the app
     * started, as the last day's steps. The next day's peak starts again from zero.
     */
    public void logPeakSteps() {
        if (service != null) {
            service.dataStorage.storage.setLastDaySteps(Math.max(peakDailySteps, loadDailySteps()));
        }
        peakDailySteps = 0;
    }

    /**
     * The count is stored together with the current epoch time in milliseconds, which
     * loadDailySteps reads back as dailyStepsUpdatedTime.
     */
    public void saveDailySteps(long aSteps) {
        if (service == null) {
            return;
        }

        long timeStamp = new Date().getTime();

        service.dataStorage.storage.setDailySteps(aSteps, timeStamp);
    }

    /**
     * Returns 0 without touching dailyStepsUpdatedTime when service is null; missing preference
     * keys read as 0. A null helper or preferences object is turned into a thrown error rather
     * than a default.
     */
    public long loadDailySteps() {
        long dailySteps = 0;

        if (service != null) {
            SharedPreferencesHelper preferencesHelper = service.dataStorage.storage.sharedPreferencesHelper;
            if (preferencesHelper == null) {
                throw LogHelper.createError("DataService", "DataStorage, getDailySteps() mSharedPreferencesHelper is null",
                        "DataService DataStorage, getDailySteps() mSharedPreferencesHelper is null");
            }
            SharedPreferences preferences = preferencesHelper.preferences;
            if (preferences == null) {
                throw LogHelper.createError("DataService",
                        "SharedPreferencesHelper, getLastUpdatedStepsTime() mSharedPreferences is null",
                        "DataService SharedPreferencesHelper getLastUpdatedStepsTime() mSharedPreferences is null");
            }
            long storedSteps = preferences.getLong("dailySteps", 0L);
            long storedTime = preferencesHelper.preferences.getLong("dailyStepsUpdatedTime", 0L);
            // Steps and update time are packed as "steps:time" and parsed back.
            String[] values = String.format("%d:%d", storedSteps, storedTime).split(":");
            dailySteps = Long.parseLong(values[0]);
            dailyStepsUpdatedTime = Long.parseLong(values[1]);
        }

        return dailySteps;
    }

    /**
     * A cached past or future month is sent and the method returns. The current month is sent from
     * cache and then recomputed, so the chart refreshes twice. Without a cache entry, a zero list
     * sized to the month is sent first so the chart has the right number of bars. The recompute is
     * skipped when the same month is already pending.
     */
    public void queryMonthlySteps(int year, int month) {
        String.format("%s, queryMonthlySteps().runnable() called", "ActivityUtility");

        if (cacheEnabled && monthlyCache.containsKey(monthKey(year, month))) {
            String.format("%s, send cache data", "ActivityUtility");
            sendMonthlyData(year, month, monthlyCache.get(monthKey(year, month)));
            if (year == getCurrentYear() && month == (getCurrentMonth() - 1)) {
            } else {
                return;
            }
        } else {
            String.format("%s, send default data before querying", "ActivityUtility");
            // Send default monthly steps data before querying
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            // Day of month is set to 1 before the month so that, for example, on the 31st a 30-day
            // target month does not roll over into the next month.
            int totalDays = cal.getActualMaximum(Calendar.DATE);
            List<Long> daySteps = new ArrayList<>(Collections.nCopies(totalDays, 0L));
            sendMonthlyData(year, month, new MonthlySteps(daySteps, 0));
        }

        if (startQuerying(year, month)) {

            MonthlySteps result = computeMonthlySteps(year, month);
            if (cacheEnabled) {
                monthlyCache.put(monthKey(year, month), result);
            }

            String.format("%s, send queried data", "ActivityUtility");
            // Notify listener of monthly steps updated
            sendMonthlyData(year, month, result);

            finishQuerying(year, month);
        }
    }

    /**
     * For the current month with a cached list, only the today and yesterday slots, and earlier
     * slots holding 0 or less, are refreshed.
     * Otherwise every day is computed: future days are 0, today uses dailySteps, and past days
     * come from the database. Values of 0 or less stay in the list but are left out of the total.
     */
    public final synchronized MonthlySteps computeMonthlySteps(int year, int month) {
        int totalDays;
        List<Long> daySteps;
        long totalSteps = 0;
        int count = 0;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        totalDays = cal.getActualMaximum(Calendar.DATE);
        // The cache branch applies only to the current month; month here is 0-based, hence the -1
        // on getCurrentMonth.
        if (year == getCurrentYear() && (month == (getCurrentMonth() - 1)) && cacheEnabled && monthlyCache.containsKey(monthKey(year, month))) {
            daySteps = new ArrayList<>(monthlyCache.get(monthKey(year, month)).dailyStepList);
            // Index is day-of-month minus one, e.g. on the 5th index 4 gets today's count, index 3
            // yesterday's and indices 0 to 2 are refilled when they hold 0 or less.
            daySteps.set(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1,dailySteps);
            // This is skipped on the 1st, because yesterday belongs to the previous month's list.
            // A negative value from getLastDaySteps leaves the cached slot unchanged.
            if ((Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 2) >= 0) {
                long lastDayStep = service.getLastDaySteps();
                if (lastDayStep >= 0)
                    daySteps.set(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 2, lastDayStep);
            }
            // Earlier days left empty in the cached list are read again from the database.
            for (int i = 0; i < Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 2; i++) {
                if (daySteps.get(i) <= 0) {
                    daySteps.set(i, getStepsByDay(year, month, i + 1));
                }
            }

            String.format("%s, use daily steps = %d", "ActivityUtility", dailySteps);
            for (long step : daySteps) {
                if (step > 0) {
                    totalSteps += step;
                }
            }
        } else {
            daySteps = new ArrayList<>();
            for (int i = 0; i < totalDays; i++) {
                long step = 0;

                // create date for each day of the month
                cal = Calendar.getInstance();
                // Keeps the current time of day, so today's date is never after now and past days
                // compare as earlier.
                cal.set(year, month, i + 1);  // add 1, since getActualMaximum(Calendar.DATE) the days are 1-based
                // if day is the future, set 0, else query result
                if (cal.after(Calendar.getInstance())) {
                    step = 0;
                } else {
                    if (DateUtils.isToday(cal.getTimeInMillis())) {
                        step = dailySteps;
                        String.format("%s, use daily steps = %d", "ActivityUtility", dailySteps);
                    } else {
                        // May return -1 when the query fails, which is stored but excluded from
                        // the total.
                        step = getStepsByDay(year, month, i + 1);
                    }
                }
                String.format("%s, getStoredMonthlySteps(), year = %d, month = %d, day = %d, steps = %d", "ActivityUtility", year, month + 1, i + 1, step);

                daySteps.add(step);
                if (step > 0) {
                    totalSteps += step;
                }
            }
        }

        // Average divides by calendar days since the watch was enabled, not by days with steps. If
        // it was enabled on the 10th and today is the 20th of that month, count is 11; months
        // after the enable month count every day, or up to today in the current month; months
        // before it leave count at 0 and the average at 0.
        long averageStep = 0;
        if (totalSteps > 0) {
            long enableTime = service.getWatchEnableTime();
            if (enableTime > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(enableTime);
                Calendar now = Calendar.getInstance();
                count = 0;

                if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)) {
                    if (year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH)) {
                        for (int day = calendar.get(Calendar.DAY_OF_MONTH); day <= now.get(Calendar.DAY_OF_MONTH); day++) {
                            count++;
                        }
                    } else {
                        for (int day = calendar.get(Calendar.DAY_OF_MONTH); day <= totalDays; day++) {
                            count++;
                        }
                    }
                } else {
                    if (year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH)) {
                        for (int day = 1; day <= now.get(Calendar.DAY_OF_MONTH); day++) {
                            count++;
                        }
                    } else if (year > calendar.get(Calendar.YEAR) || (year == calendar.get(Calendar.YEAR) && month > calendar.get(Calendar.MONTH))) {
                        for (int day = 1; day <= totalDays; day++) {
                            count++;
                        }
                    }
                }

                if (count > 0) {
                    averageStep = totalSteps / count;
                }
            }
        }

        String.format("%s, getMonthlySteps(), totalSteps = %d, count = %d, averageStep = %d", "ActivityUtility", totalSteps, count, averageStep);

        return new MonthlySteps(daySteps, averageStep);
    }

    /**
     * Builds bar items and goal lines, then hands them to the fragment on its UI thread; nothing
     * is delivered when there is no listener or the fragment has no activity.
     */
    public final void sendMonthlyData(final int aYear, final int aMonth, final MonthlySteps monthlySteps) {
        if (listener == null) {
            String.format("%s.sendNotification().NoListenerExisted", "ActivityUtility");
            return;
        }

        MonthProgressFragment progressFragment = (MonthProgressFragment)listener;

        // Colours come from the activity's resources when attached, falling back to the
        // fragment's.
        int emptyBarColor = progressFragment.getResources().getColor(R.color.ui_graph_inactive);

        if (progressFragment.getActivity() != null) {
            emptyBarColor = progressFragment.getActivity().getResources().getColor(R.color.ui_graph_inactive);
        }

        ArrayList<ChartView.ChartItem> barItems = new ArrayList<>();
        for (int i = 0; i < monthlySteps.dailyStepList.size(); i++) {
            long dailyStep = monthlySteps.dailyStepList.get(i);
            String labelText = "";

            // Labels only the first, middle and last bars: for 30 days, indices 0, 14 and 29 get
            // "1", "15" and "30"; for 31 days, integer division gives 15, so "1", "15" and "31".
            if (i == 0 ||
                    i == Math.round(monthlySteps.dailyStepList.size() / 2) - 1 ||
                    i == monthlySteps.dailyStepList.size() - 1) {
                labelText = String.valueOf(i + 1);
            }

            barItems.add(new ChartView.ChartItem(emptyBarColor, dailyStep, labelText));
        }

        int goalValue = WatchConfig.INSTANCE.dailyGoalValue;
        if (progressFragment.progressModel != null) {
            goalValue = progressFragment.progressModel.getStoredSteps(goalValue);
        }
        // The chart's scale is barScale times the goal, with the goal from progressModel when
        // present and WatchConfig otherwise.
        final float scale = MonthProgressFragment.barScale * goalValue;

        int stepTarget = WatchConfig.INSTANCE.dailyGoalValue;
        if (progressFragment.progressModel != null) {
            stepTarget = progressFragment.progressModel.getStoredSteps(stepTarget);
        }

        final List<BarChartView.LineEntry> lines = new ArrayList<>();
        final List<BarChartView.LineEntry> linesView = lines;

        int emptyLineColor = progressFragment.getResources().getColor(R.color.ui_graph_inactive);
        int lineColor = progressFragment.getResources().getColor(R.color.ui_accent);
        if (progressFragment.getActivity() != null) {
            emptyLineColor = progressFragment.getActivity().getResources().getColor(R.color.ui_graph_inactive);
            lineColor = progressFragment.getActivity().getResources().getColor(R.color.ui_accent);
        }

        // First entry sits at the scale value with no label; the second sits at the goal with the
        // formatted goal text.
        lines.add(new BarChartView.LineEntry(emptyLineColor, true, "", 5, scale));
        lines.add(new BarChartView.LineEntry(lineColor, false, ActivityUtils.formatGoalLabel(stepTarget), 5, stepTarget));

        final int goalValue2 = WatchConfig.INSTANCE.dailyGoalValue;
        final float scale2 = MonthProgressFragment.barScale * ((progressFragment.progressModel != null) ? progressFragment.progressModel.getStoredSteps(goalValue2) : goalValue2);

        if (progressFragment.getActivity() != null) {
            progressFragment.getActivity().runOnUiThread(() -> progressFragment.showMonthData(aYear, aMonth, monthlySteps, barItems, linesView, scale2));
        }
    }

    /**
     * Adds 1 to the 0-based month, so monthKey(5, 11) gives "5.12".
     */
    public final String monthKey(int year, int month) {
        return String.format("%d.%d", year, month + 1);
    }

    /**
     * Returns the database sum for one local day, -1 when the query throws, and 0 when service or
     * dataStorage is null; a missing DAO throws NullPointerException.
     */
    public final long getStepsByDay(int year, int month, int day) {
        String.format("%s, getSumOfStepsByDay() called", "ActivityUtility");

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dayStart = cal.getTimeInMillis();
        // The window runs from local midnight through the last millisecond of the following 24
        // hours.
        long dayEnd = dayStart + 86400000l - 1;

        if (service != null) {
            DataService dataService = service.dataStorage;
            if (dataService != null) {
                ActivityRecordDao recordDao = dataService.storage.activityRecordDao;
                if (recordDao == null) {
                    throw new NullPointerException();
                }
                String query = String.format(ActivityQueries.SUM_OF_STEPS_BY_DATE, dayStart, dayEnd);
                long sum = -1;
                try {
                    Cursor cursor = recordDao.database.rawQuery(query, null);
                    cursor.moveToFirst();
                    sum = cursor.getLong(0);
                    cursor.close();
                } catch (Exception ex) {
                    LogHelper.logException(ex, LogHelper.newBuilder("getSumOfStepOfRecordsByDate.Exception = "), "DataService.ActivityRec");
                }
                return sum;
            }
        }

        Log.e("MainService", String.format("%s, getSumOfStepsByDay() failed, mDataService not initialized", "ActivityUtility"));
        return 0;
    }

}
