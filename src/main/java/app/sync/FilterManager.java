/*
 * Turns notification category toggles and priority choices into edits on a package and contact
 * filter store, and into category or calendar filters on a service. applyFilterSync picks a
 * category's package keys from NotificationSourceManager. It adds those keys to the store's
 * PACKAGE entries or removes them, depending on whether the store is in BLACKLIST or WHITELIST
 * mode, then commits. Most public entry points queue work on one single-thread executor, so queued
 * edits run one at a time and in submission order. The store is the same object as
 * ListenerService.contactCache. applyAllFilters replays a whole map of category states by queueing
 * category-filter, package, priority, favorites and calendar work for each entry.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.cloud.auth.PairingState;
import app.config.notify.FavoriteStore;
import app.config.notify.NotificationSourceManager;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import app.filter.rule.OverrideKind;
import device.model.DeviceInfo2;
import app.model.FilterType;
import app.model.NotificationCategory;
import app.favorites.FavoriteContactController;

import app.util.ActivityUtils;

import com.hp.android.notificationsdk.listener.ListenerService;
import com.hp.controller.MainService;
import com.hp.models.dtos.FavoriteListDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterManager {


    /**
     * Created lazily by getInstance on its first call; later calls ignore their context argument
     * and return this same object.
     */
    public static FilterManager instance;

    public static FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context);
        }
        return instance;
    }

    public Context context;
    /**
     * Set to ListenerService.contactCache, so every edit made here lands in the store that the
     * listener service holds.
     */
    public FavoriteStore store;
    /**
     * When non-null, decides which call keys the CALL branch of applyFilterSync uses; it is public
     * so callers can set it before queueing that work.
     */
    public List<SourceGroup> groups;
    /**
     * One worker thread: tasks from the async methods run one at a time in submission order, so
     * each task sees what earlier tasks committed.
     */
    public ExecutorService executor;

    public FilterManager(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        // The shared cache is built here only if ListenerService has not built it yet, so both
        // sides end up with one store.
        if (ListenerService.contactCache == null) {
            ListenerService.contactCache = new FavoriteStore(this.context.getApplicationContext());
        }
        store = ListenerService.contactCache;
        executor = Executors.newSingleThreadExecutor();
        // The package categories the filters are built from come from the raw config.
        NotificationSourceManager.getInstance().loadConfig(this.context);

    }

    /**
     * Runs on the calling thread; applyCategoryFilterAsync queues the same two calls on the
     * executor instead.
     */
    public static void applyCategoryFilter(MainService service, NotificationCategory category) {
        service.addFilter(FilterType.CATEGORY_FILTER.code, category.code);
        service.applyFilterChanges(FilterType.CATEGORY_FILTER.code);
    }

    public void applyFilter(MainService service, NotificationCategory category, boolean checked) {
        executor.execute(() -> applyFilterSync(category, service, checked));
    }

    /**
     * When unchecked, a category's keys move toward exclusion (added to a BLACKLIST, removed from
     * a WHITELIST); when checked, they move the other way. Each branch commits once at its end.
     * Under any other mode, most branches leave the PACKAGE entries unchanged.
     */
    public void applyFilterSync(NotificationCategory category, MainService service, boolean checked) {
        switch (category) {
            case CALL:
                List<String> callKeys = new ArrayList<>();

                // When groups is set, it decides which call keys apply. Otherwise only the
                // incoming call key is used when ActivityUtils.matches accepts the paired watch model id, and all
                // call keys in every other case.
                if (groups != null) {
                    callKeys.clear();
                    // Groups are combined, so duplicates can occur: IncomingCall plus AllCall puts
                    // the incoming key in the list twice, and the edits below simply repeat for
                    // it.
                    for (SourceGroup group : groups) {
                        switch (group) {
                            case IncomingCall:
                                callKeys.add(NotificationSourceManager.getInstance().getIncomingCallKey());
                                break;
                            case MissedCall:
                                callKeys.add(NotificationSourceManager.getInstance().getMissedCallKey());
                                break;
                            case AllCall:
                            // Any group other than the two single-key call groups, including
                            // non-call groups, lands here and adds every call key.
                            default:
                                callKeys.addAll(NotificationSourceManager.getInstance().getCallKeys());
                                break;
                        }
                    }
                } else if (ActivityUtils.matches(service.getPairedWatchModelId())) {

                    callKeys.add(NotificationSourceManager.getInstance().getIncomingCallKey());
                } else {
                    callKeys.addAll(NotificationSourceManager.getInstance().getCallKeys());
                }

                if (!checked) {
                    applyPackageList(callKeys);
                    store.commit();
                } else {
                    // Checked is the inline inverse of applyPackageList: a key already absent from
                    // a BLACKLIST, or already present in a WHITELIST, is left alone.
                    ListMode list = store.getListMode(FilterKind.PACKAGE);
                    Set<String> packages = store.getEntries(FilterKind.PACKAGE);
                    // Modes other than BLACKLIST and WHITELIST match no case, so only the commit
                    // below runs.
                    switch (list) {
                        case BLACKLIST:
                            for (String key : callKeys) {
                                if (packages.contains(key)) {
                                    store.removeEntry(FilterKind.PACKAGE, key);
                                }
                            }
                            break;
                        case WHITELIST:
                            for (String key : callKeys) {
                                if (!packages.contains(key)) {
                                    store.addEntry(FilterKind.PACKAGE, key);
                                }
                            }
                            break;
                    }
                    store.commit();
                }
                break;
            case MESSAGING:
                List<String> smsKey = new LinkedList<>(NotificationSourceManager.getInstance().getMessengerPackages(context));
                smsKey.addAll(NotificationSourceManager.getInstance().getSmsKeys());
                List<String> smsPackages = new LinkedList<>(NotificationSourceManager.getInstance().getSmsPackages(context));
                // The SMS app packages move toward exclusion whatever checked is. If a name is in
                // both lists, the later call with smsKey decides its final state.
                applyPackageList(smsPackages);
                if (!checked) {
                    applyPackageList(smsKey);
                    store.commit();
                } else {
                    applyInvertedPackageList(smsKey);
                    store.commit();
                }
                break;
            case EMAIL:
                List<String> emailPackages = new LinkedList<>(NotificationSourceManager.getInstance().getEmailPackages(context));
                if (!checked) {
                    applyPackageList(emailPackages);
                    store.commit();
                } else {
                    applyInvertedPackageList(emailPackages);
                    store.commit();
                }
                break;
            case SOCIAL:
                // Holds every package that getSocialPackages returns for the category, not one
                // app.
                List<String> facebookPackages = new LinkedList<>(NotificationSourceManager.getInstance().getSocialPackages(context));
                if (!checked) {
                    applyPackageList(facebookPackages);
                    store.commit();
                } else {
                    applyInvertedPackageList(facebookPackages);
                    store.commit();
                }
                break;
            case OTHERS:
                List<String> unclassifiedPackages = new LinkedList<>(NotificationSourceManager.getInstance().getUnclassifiedPackages(context));
                List<String> dialerPackages = new LinkedList<>(NotificationSourceManager.getInstance().getDialerPackages(context));

                if (!checked) {
                    // The mode is forced to BLACKLIST so that applyPackageList adds the
                    // unclassified packages. It is then switched to WHITELIST, which is the mode
                    // left in the store at commit. This branch depends on getListMode reporting
                    // the mode put here.
                    store.filterModes.put(FilterKind.PACKAGE, ListMode.BLACKLIST);
                    applyPackageList(unclassifiedPackages);
                    store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
                    for (String packageName : dialerPackages) {
                        store.removeEntry(FilterKind.PACKAGE, packageName);
                    }
                    // Example: an unclassified package p absent before is added by
                    // applyPackageList. If refreshPackageList also covers p, its flip removes p
                    // again, so under WHITELIST p ends unlisted. A known package that was never
                    // listed gets flipped in.
                    refreshPackageList(context);
                    //Evitar recibir notificaciones de calendario
                    store.removeEntry(FilterKind.PACKAGE, "com.google.android.calendar");
                    // Done after the flip, so refreshPackageList cannot leave either calendar
                    // package listed under the final WHITELIST mode.
                    store.removeEntry(FilterKind.PACKAGE, "com.android.calendar");
                    store.commit();
                } else {
                    // Mirror of the unchecked branch: under a forced WHITELIST the unclassified
                    // packages are added, then the mode becomes BLACKLIST, dialer packages are
                    // listed and the flip runs.
                    store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
                    applyInvertedPackageList(unclassifiedPackages);
                    store.filterModes.put(FilterKind.PACKAGE, ListMode.BLACKLIST);

                    for (String packageName : dialerPackages) {
                        store.addEntry(FilterKind.PACKAGE, packageName);
                    }
                    refreshPackageList(context);
                    // Added after the flip, so both calendar packages end listed under the final
                    // BLACKLIST mode whatever the flip did.
                    store.addEntry(FilterKind.PACKAGE, "com.google.android.calendar");
                    store.addEntry(FilterKind.PACKAGE, "com.android.calendar");
                    store.commit();

                }
                break;
            case FAVORITES:
                if (checked) {
                    // Only the contact filter mode changes here; applyAllFilters hands the
                    // favorite contacts themselves to FavoriteContactController.
                    store.filterModes.put(FilterKind.CONTACT, ListMode.WHITELIST);
                    store.commit();
                } else {
                    store.filterModes.put(FilterKind.CONTACT, ListMode.DISABLED);
                    store.commit();
                }
                break;
            case CALENDAR:
                if (checked) {
                    // Clearing drops every excluded calendar id. In applyAllFilters this task is
                    // queued before the task that adds the ids to exclude, so the new set replaces
                    // the old one.
                    service.clearFilter(FilterType.CALENDAR_FILTER.code);
                    service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
                }
                break;
            default:
                break;
        }

    }

    public void resetCategoryFilterAsync(MainService service, NotificationCategory category) {
        executor.execute(() -> {
            // Reverse of applyCategoryFilter: the category code leaves CATEGORY_FILTER, queued on
            // the executor.
            service.removeFilter(FilterType.CATEGORY_FILTER.code, category.code);
            service.applyFilterChanges(FilterType.CATEGORY_FILTER.code);
        });
    }

    public void applyCategoryFilterAsync(MainService service, NotificationCategory category) {
        executor.execute(() -> applyCategoryFilter(service, category));
    }

    /**
     * Under BLACKLIST each absent name is added; under WHITELIST each present name is removed;
     * under other modes nothing changes. Membership is tested against a copy taken before the
     * loop, so a repeated name gets a second add or remove. No commit happens here; callers must
     * commit.
     */
    public final void applyPackageList(List<String> packageNames) {

        ListMode list = store.getListMode(FilterKind.PACKAGE);
        List<String> packages = new LinkedList<>(store.getEntries(FilterKind.PACKAGE));

        for (String packageName : packageNames) {
            if (list == ListMode.BLACKLIST && !packages.contains(packageName)) {
                store.addEntry(FilterKind.PACKAGE, packageName);
            }
            else if (list == ListMode.WHITELIST && packages.contains(packageName)) {
                store.removeEntry(FilterKind.PACKAGE, packageName);
            }
        }

    }

    /**
     * Mirror of applyPackageList with no commit. Example: under WHITELIST with entries {a}, names
     * [a, b] add b and keep a, giving {a, b}.
     */
    public final void applyInvertedPackageList(List<String> packageNames) {
        ListMode list = store.getListMode(FilterKind.PACKAGE);
        List<String> packages = new LinkedList<>(store.getEntries(FilterKind.PACKAGE));

        for (String packageName : packageNames) {
            if (list == ListMode.BLACKLIST && packages.contains(packageName)) {
                store.removeEntry(FilterKind.PACKAGE, packageName);
            }
            else if (list == ListMode.WHITELIST && !packages.contains(packageName)) {
                store.addEntry(FilterKind.PACKAGE, packageName);
            }
        }

    }

    // Toggles every known package: listed ones are removed, the others are added
    public final void refreshPackageList(Context context) {

        // Gathers call keys, SMS keys, and the installed packages that fall into the SMS,
        // messenger, email, social and unclassified groups. Because they are merged into a Set,
        // each key is flipped only once. No commit is made here.
        NotificationSourceManager manager = NotificationSourceManager.getInstance();
        Set<String> installed = manager.getInstalledPackageNames(context);
        Set<String> smsKeys = manager.getCallKeys();
        Set<String> temp = manager.getSmsKeys();
        smsKeys.addAll(temp);
        temp = manager.intersectSms(installed);
        smsKeys.addAll(temp);
        temp = manager.intersectMessenger(installed);
        smsKeys.addAll(temp);
        temp = manager.intersectEmail(installed);
        smsKeys.addAll(temp);
        temp = manager.intersectSocial(installed);
        smsKeys.addAll(temp);
        temp = manager.findUnclassifiedPackages(context, installed);
        smsKeys.addAll(temp);

        List<String> calendarPackages = new LinkedList<>(smsKeys);
        Set<String> packages = store.getEntries(FilterKind.PACKAGE);
        // The entries are copied before flipping, so each test sees the state from before the
        // loop. Example: entries {a} with keys [a, b] give {b}.
        List<String> list = new LinkedList<>(packages);


        for (String packageName : calendarPackages) {
            if (list.contains(packageName)) {
                store.removeEntry(FilterKind.PACKAGE, packageName);
            } else {
                store.addEntry(FilterKind.PACKAGE, packageName);
            }
        }

    }

    /**
     * Entries with a null value are skipped. For every other entry, the work is queued: set or
     * clear the category filter, run applyFilterSync with the valid flag, write priorities, then
     * category-specific work. The favorites controller update, the calendar list read and
     * scheduleListenerToggle run at once on the calling thread, before the queued tasks finish.
     */
    public void applyAllFilters(MainService service, LinkedHashMap<NotificationCategory, PairingState> categories) {

        for (Map.Entry<NotificationCategory, PairingState> category : categories.entrySet()) {
            if (category == null) {
                continue;
            }

            if (category.getValue() == null) {
                continue;
            }

            if (category.getValue().valid) {
                executor.execute(() -> {
                    service.removeFilter(FilterType.CATEGORY_FILTER.code, category.getKey().code);
                    service.applyFilterChanges(FilterType.CATEGORY_FILTER.code);
                });
            } else {
                executor.execute(() -> applyCategoryFilter(service, category.getKey()));
            }
            // The flag is read now, at queue time, and captured as a plain boolean for the task.
            boolean valid = category.getValue().valid;
            executor.execute(() -> applyFilterSync(category.getKey(), service, valid));
            // Only -1 means no priority; any other index, including other negatives, is stored as
            // text. For example, index 2 stores "2" for each package in the group.
            if (category.getValue().index != -1) {
                SourceGroup group = SourceGroup.fromCategory(category.getKey());

                if (group != null) {
                    int priority = category.getValue().index;
                    executor.execute(() -> {

                        switch (group) {
                            case IncomingCall:
                            case AllCall:
                            case MissedCall:
                                for (String packageName : NotificationSourceManager.getInstance().getDialerPackages(context.getApplicationContext())) {
                                    store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                                }
                                break;
                            case Social:
                                for (String packageName : NotificationSourceManager.getInstance().getSocialPackages(context.getApplicationContext())) {
                                    store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                                }
                                break;
                            case Email:
                                for (String packageName : NotificationSourceManager.getInstance().getEmailPackages(context.getApplicationContext())) {
                                    store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                                }
                                break;
                            case Messaging:
                                for (String packageName : NotificationSourceManager.getInstance().getMessengerPackages(context.getApplicationContext())) {
                                    store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                                }
                                // Messaging also gives the single SMS key the same priority as the
                                // messenger packages.
                                store.putOverride(OverrideKind.PRIORITY, NotificationSourceManager.getInstance().getSmsKey(), Integer.toString(priority));
                                break;
                            case Others:
                                for (String packageName : NotificationSourceManager.getInstance().getUnclassifiedPackages(context.getApplicationContext())) {
                                    store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                                }
                                // OTHER also stores the priority as the PRIORITY value in
                                // overrideDefaults, in addition to the per-package entries.
                                store.overrideDefaults.put(OverrideKind.PRIORITY, Integer.toString(priority));
                                break;
                        }

                        store.commit();
                    });
                }
            }
            switch (category.getKey()) {
                case CALL:
                    break;
                case FAVORITES:

                    // Items are expected as "first:second". Example: "x:y" yields one entry,
                    // "x:y:z" splits into three fields and is dropped, and "x:" splits into one
                    // field because trailing empty strings are removed, so it is dropped too.
                    if (category.getValue().items.size() > 0) {

                        ArrayList<FavoriteListDto> favoriteList = new ArrayList<>();
                        for (String item : category.getValue().items) {
                            String[] fields = item.split(":");
                            if (fields.length == 2) {
                                favoriteList.add(new FavoriteListDto(fields[0], fields[1]));
                            }
                        }

                        // Runs on the calling thread, before the queued tasks. If every item was
                        // dropped, the queued unchecked call below runs after the earlier
                        // applyFilterSync(valid) task and so sets the contact mode to DISABLED.
                        FavoriteContactController.getInstance(service).updateFavoriteContacts(favoriteList);
                        if (favoriteList.size() == 0) {
                            //Si por alguna razón no se recibió ninguna lista quitar el filtro
                            executor.execute(() -> applyFilterSync(category.getKey(), service, false));
                        }
                    } else {
                        executor.execute(() -> applyFilterSync(category.getKey(), service, false));
                    }

                    break;
                case CALENDAR:
                    boolean permissionCalendar = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
                    boolean checked = category.getValue().valid;
                    boolean hasItems = category.getValue().items.size() > 0;
                    final List<String> calendarIds = new ArrayList<>();

                    // Items list the calendars to keep; every other calendar's id is excluded.
                    // Example: calendars with timestamps 1, 2 and 3 and items ["2"] add 1 and 3 to
                    // CALENDAR_FILTER.
                    if (checked && permissionCalendar && hasItems) {

                        List<DeviceInfo2> calendars = service.getAllCalendars();
                        for (DeviceInfo2 deviceInfo : calendars) {
                            String id = String.valueOf(deviceInfo.timestamp);
                            if (!category.getValue().items.contains(id)) {
                                calendarIds.add(id);
                            }
                        }
                        executor.execute(() -> {
                            for (String id : calendarIds) {
                                long calendarId = Long.parseLong(id);
                                service.addFilter(FilterType.CALENDAR_FILTER.code, calendarId);
                            }
                            service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);
                        });
                    }
                    // Called for every CALENDAR entry, whether or not any filter was queued.
                    service.scheduleListenerToggle();
                    break;
                default:
                    // For any category not handled above, all of the category's packages first
                    // move toward exclusion. Each listed item is then let through again by
                    // setPackageFilter, which commits when it changes an entry. getPackagesFor
                    // returns an empty list for categories it does not cover.
                    if (category.getValue().items.size() > 0) {
                        List<String> selected = getPackagesFor(category.getKey());
                        executor.execute(() -> applyPackageList(selected));
                        for (String item : category.getValue().items) {
                            executor.execute(() -> setPackageFilter(item, true));
                        }
                    }
                    break;
            }


        }


    }

    /**
     * value true means the package should get through: it is removed from a BLACKLIST or added to
     * a WHITELIST; false does the opposite. The store commits only when an entry actually changes,
     * and other modes do nothing.
     */
    public void setPackageFilter(String packageName, boolean value) {
        ListMode list = store.getListMode(FilterKind.PACKAGE);
        Set<String> items = store.getEntries(FilterKind.PACKAGE);
        boolean exists = items.contains(packageName);
        switch (list) {
            case BLACKLIST:
                if (exists && value) {
                    store.removeEntry(FilterKind.PACKAGE, packageName);
                    store.commit();
                } else if (!exists && !value) {
                    store.addEntry(FilterKind.PACKAGE, packageName);
                    store.commit();
                }
                break;
            case WHITELIST:
                if (exists && !value) {
                    store.removeEntry(FilterKind.PACKAGE, packageName);
                    store.commit();
                } else if (!exists && value) {
                    store.addEntry(FilterKind.PACKAGE, packageName);
                    store.commit();
                }
                break;
        }
    }

    /**
     * Writes the same per-group priority overrides as applyAllFilters, queued on the executor and
     * followed by one commit.
     */
    public void applyPriorityAsync(SourceGroup group, int priority) {
        executor.execute(() -> {
            switch (group) {
                case IncomingCall:
                case AllCall:
                case MissedCall:
                    for (String packageName : NotificationSourceManager.getInstance().getDialerPackages(context.getApplicationContext())) {

                        store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                    }
                    break;
                case Social:
                    for (String packageName : NotificationSourceManager.getInstance().getSocialPackages(context.getApplicationContext())) {
                        store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                    }
                    break;
                case Email:
                    for (String packageName : NotificationSourceManager.getInstance().getEmailPackages(context.getApplicationContext())) {
                        store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                    }
                    break;
                case Messaging:
                    for (String packageName : NotificationSourceManager.getInstance().getMessengerPackages(context.getApplicationContext())) {
                        store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                    }
                    store.putOverride(OverrideKind.PRIORITY, NotificationSourceManager.getInstance().getSmsKey(), Integer.toString(priority));
                    break;
                case Others:
                    for (String packageName : NotificationSourceManager.getInstance().getUnclassifiedPackages(context.getApplicationContext())) {
                        store.putOverride(OverrideKind.PRIORITY, packageName, Integer.toString(priority));
                    }
                    store.overrideDefaults.put(OverrideKind.PRIORITY, Integer.toString(priority));
                    break;
            }

            store.commit();
        });
    }

    /**
     * Categories not listed here, such as CALL, FAVORITES and CALENDAR, return an empty list.
     * MESSAGING keeps the SMS keys and the messenger packages together, and duplicates are not
     * removed.
     */
    public ArrayList<String> getPackagesFor(NotificationCategory category) {

        ArrayList<String> packages = new ArrayList<>();
        switch (category) {
            case EMAIL:
                packages.addAll(NotificationSourceManager.getInstance().getEmailPackages(context));
                break;
            case SOCIAL:
                packages.addAll(NotificationSourceManager.getInstance().getSocialPackages(context));
                break;
            case OTHERS:
                packages.addAll(NotificationSourceManager.getInstance().getUnclassifiedPackages(context));
                // Calendar apps are left out of this list
                packages.remove("com.google.android.calendar");
                packages.remove("com.android.calendar");
                break;
            case MESSAGING:
                packages.addAll(NotificationSourceManager.getInstance().getSmsKeys());
                packages.addAll(NotificationSourceManager.getInstance().getMessengerPackages(context));
                break;
        }
        return packages;
    }


    // Falls back to priority 3 when no valid override is stored
    public int getPriority(String packageName) {
        // Example: a stored "5" gives 5. A missing key returns null, which makes parseInt throw,
        // so the result is 3. A non-numeric "abc" also gives 3. A null packageName skips the
        // lookup and returns 3.
        Map<String, String> overrides = store.overrideValues.get(OverrideKind.PRIORITY);
        int priority = 3;

        if (packageName != null) {
            String stringPriority = overrides.get(packageName);
            try {
                priority = Integer.parseInt(stringPriority);
            } catch (Exception e) {
                priority = 3;
            }
        }

        return priority;
    }

}
