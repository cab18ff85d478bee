/*
 * Drives the notification settings screens under Robolectric: the category switches, the app
 * picker, the calendar list, the favorite contacts list and the add-contacts screen. Each test
 * gets a fresh ScreenService, built after the notification singletons are cleared, with PhoneData
 * serving both the calendar and the contacts provider. Tests click views, then call awaitFilters
 * to wait for FilterManager's executor and the main looper before reading back what the screens
 * stored. CategoryNotificationFilter shows which categories are held back, and FilterRules shows
 * what the listener lets through. Permission dialogs are completed by answerPermissionRequest,
 * which answers the request the screen started for a result.
 */
package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.QueryProvider;
import app.cloud.LocalCloud;
import app.config.notify.FavoriteStore;
import app.config.notify.FilterRules;
import app.config.notify.NotificationSourceManager;
import app.data.filter.CategoryNotificationFilter;
import app.favorites.FavoriteContactController;
import app.filter.mode.ListMode;
import app.filter.rule.FilterKind;
import app.model.FilterType;
import app.model.NotificationCategory;
import app.sync.FilterManager;
import calendar.access.CalendarAccess;
import com.hp.android.notificationsdk.listener.ListenerService;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

/** The notification settings and the screens their Edit buttons open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationScreensTest {

    /**
     * Built anew in setUp for each test and destroyed in tearDown; its context and MainService are
     * what every screen and store here use.
     */
    private ScreenService screens;

    /** The phone's calendars and contacts, as their providers give them. */
    public static class PhoneData extends QueryProvider {
        /**
         * Rows follow CalendarAccess.calendarProjection column order, and query matches on column
         * 1. Both rows share that column's value, so the calendar screen puts them under one
         * header.
         */
        static final Object[][] calendars = {
                {1L, "me@example.com", "com.google", "Personal", "me@example.com", 1},
                {2L, "me@example.com", "com.google", "Work", "me@example.com", 1}};
        /**
         * Columns are _ID then DISPLAY_NAME, the same order as the projection query builds for
         * contacts; query matches on the _ID in column 0.
         */
        static final Object[][] contacts = {{"7", "Ann Lee"}, {"8", "Bo Chan"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The same class is registered for both authorities. Any authority other than the
            // calendar one is served from the contacts rows.
            boolean calendar = uri.getAuthority().equals(CalendarContract.AUTHORITY);
            // For calendars, the column names come from the production projection, so the screens'
            // column lookups find them.
            MatrixCursor cursor = new MatrixCursor(calendar ? CalendarAccess.calendarProjection
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // a calendar by its account, a contact by its _ID
            for (Object[] row : calendar ? calendars : contacts) {
                // With no selection arguments every row is returned; otherwise only rows whose key
                // column equals args[0]. For example, args {"7"} on contacts yields the single row
                // for id 7. The selection text and the requested projection are not looked at.
                if (args == null || row[calendar ? 1 : 0].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            // Empty when nothing matches, as for contact id "9". The deleted-contact test relies
            // on that.
            return cursor;
        }
    }

    @Before
    public void setUp() {
        // These four statics are nulled so that getInstance calls in this test build the objects
        // again against this test's context, not ones left from an earlier test.
        NotificationSourceManager.instance = null;
        FavoriteContactController.instance = null;
        FilterManager.instance = null;
        ListenerService.contactCache = null;
        // Constructing it loads the app settings, then creates and binds MainService, so it must
        // follow the resets above.
        screens = new ScreenService();
        // Registered under both authorities; query tells the two apart by uri authority.
        Robolectric.setupContentProvider(PhoneData.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        // With both granted, the screens can query the providers without a dialog. Tests that need
        // the dialog deny the permission first or grant it again.
        shadowOf(screens.context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Destroys the MainService and drains the main looper, so work posted during teardown runs
        // within this test.
        screens.stop();
    }

    /** Lets the filter changes FilterManager makes on its own thread finish. */
    private static void awaitFilters() throws Exception {
        // Blocks until an empty task, submitted behind the pending filter work, has run. The idle
        // that follows runs whatever that work posted back to the main thread.
        FilterManager.instance.executor.submit(() -> { }).get();
        ScreenService.idle();
    }

    /** The rules ListenerService checks each notification against (the store the screens write). */
    private FilterRules listenerRules() {
        // Built fresh on each call, so every assertion reads the store as it stands at that
        // moment.
        return new FilterRules(screens.context);
    }

    /** The user answers the system's permission dialog the screen opened. */
    private static void answerPermissionRequest(Activity screen, int result) {
        // The screen's permission request goes out as a started-for-result intent; this takes the
        // next one Robolectric recorded. It fails if the screen asked for nothing.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every permission named in the request gets the same result.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Hands the screen a result shaped like the system permission activity's, with the names
        // and grant results, so its permission-result path runs. This alone does not change what
        // later permission checks return; tests that grant call grantPermissions separately.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private void installMail() {
        // Registers a package with the shadow package manager; the label set below is the name the
        // picker shows for it.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.android.email";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(screens.context.getPackageManager()).installPackage(mail);
    }

    /**
     * Builds each row fresh with getView(i, null, list), so the rows need not be laid out. A row
     * without a view of that id gives null, which is how header rows show up in the calendar list.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void aCategorysSwitchLetsItsAppsThroughTheListenerOrStopsThem() throws Exception {
        // Installed so the email switch has an app package to add to the whitelist that the
        // listener checks.
        installMail();
        // As pairing leaves them: email held back, only the app itself on the package whitelist.
        CategoryNotificationFilter filter = new CategoryNotificationFilter(screens.context);
        filter.addFilter(NotificationCategory.EMAIL.code);
        filter.save();
        FavoriteStore store = new FavoriteStore(screens.context);
        // Whitelist mode with only the app's own package means any other app's notifications are
        // stopped until added.
        store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
        store.addEntry(FilterKind.PACKAGE, screens.context.getPackageName());
        store.commit();

        // The home flag makes the screen open as it does from Home; the test then checks that the
        // bottom setup button is hidden.
        NotificationActivity notifications = screens.open(NotificationActivity.class,
                new Intent().putExtra("NAVIGATION_STRATEGY_HOME", true));

        View calls = notifications.findViewById(R.id.call_ctn);
        View email = notifications.findViewById(R.id.email_ctn);
        assertEquals(notifications.getString(R.string.notifications_calls_itemtext),
                ((TextView) calls.findViewById(R.id.notification_lbl)).getText().toString());
        // Calls are not in the held-back filter, so their switch starts on; email was added above,
        // so its switch starts off.
        assertTrue(((SwitchCompat) calls.findViewById(R.id.notification_swt)).isChecked());
        assertFalse(((SwitchCompat) email.findViewById(R.id.notification_swt)).isChecked());
        // Opened from Home: no setup button.
        assertEquals(View.GONE, notifications.findViewById(R.id.container_bottom_button).getVisibility());

        SwitchCompat emailSwitch = email.findViewById(R.id.notification_swt);
        // Turning email on should both whitelist the mail package and take EMAIL out of the
        // held-back categories.
        emailSwitch.performClick();
        awaitFilters();
        assertTrue(listenerRules().matches(FilterKind.PACKAGE, "com.android.email"));
        assertFalse(new CategoryNotificationFilter(screens.context).getFilters().contains(NotificationCategory.EMAIL.name()));

        // The switch comes back after 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        emailSwitch.performClick();
        awaitFilters();
        // Turning it off reverses both: the package leaves the whitelist and EMAIL is held back
        // again.
        assertFalse(listenerRules().matches(FilterKind.PACKAGE, "com.android.email"));
        assertTrue(new CategoryNotificationFilter(screens.context).getFilters().contains(NotificationCategory.EMAIL.name()));
    }

    @Test
    public void turningCallsOnAsksForTheirPermissionsAndADenialTurnsThemBackOff() throws Exception {
        // CALL is held back, so the switch starts off and the click below is a turn-on.
        CategoryNotificationFilter filter = new CategoryNotificationFilter(screens.context);
        filter.addFilter(NotificationCategory.CALL.code);
        filter.save();
        NotificationActivity notifications = screens.open(NotificationActivity.class,
                new Intent().putExtra("NAVIGATION_STRATEGY_HOME", true));
        SwitchCompat calls = notifications.findViewById(R.id.call_ctn).findViewById(R.id.notification_swt);

        calls.performClick();
        // Robolectric records the last requestPermissions call; 9002 is the request code the calls
        // switch uses.
        ShadowActivity.PermissionsRequest asked = shadowOf(notifications).getLastRequestedPermission();
        assertEquals(9002, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
        // On denial the switch returns to off and CALL stays held back.
        answerPermissionRequest(notifications, PackageManager.PERMISSION_DENIED);
        awaitFilters();
        assertFalse(calls.isChecked());
        assertTrue(new CategoryNotificationFilter(screens.context).getFilters().contains(NotificationCategory.CALL.name()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        calls.performClick();
        // Granted with the rest of the calls' permissions.
        shadowOf(screens.context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
        answerPermissionRequest(notifications, PackageManager.PERMISSION_GRANTED);
        awaitFilters();
        // Once granted, the switch stays on and CALL leaves the held-back list.
        assertTrue(calls.isChecked());
        assertFalse(new CategoryNotificationFilter(screens.context).getFilters().contains(NotificationCategory.CALL.name()));
    }

    @Test
    public void turningFavoritesOnRunsOnceContactsAreAllowed() throws Exception {
        CategoryNotificationFilter filter = new CategoryNotificationFilter(screens.context);
        // FAVORITES is held back and contact 7, which PhoneData has, is chosen. Denying
        // READ_CONTACTS below overrides the grant from setUp, so turning favorites on must ask.
        filter.addFilter(NotificationCategory.FAVORITES.code);
        filter.save();
        FavoriteContactController.getInstance(screens.service).updateFavoriteContacts(new ArrayList<>(Arrays.asList(
                new FavoriteListDto("7", "Ann Lee"))));
        shadowOf(screens.context).denyPermissions(Manifest.permission.READ_CONTACTS);
        NotificationActivity notifications = screens.open(NotificationActivity.class,
                new Intent().putExtra("NAVIGATION_STRATEGY_HOME", true));
        SwitchCompat favorites = notifications.findViewById(R.id.favoriteContact_ctn).findViewById(R.id.notification_swt);

        favorites.performClick();
        // 9004 is the request code the favorites switch uses.
        assertEquals(9004, shadowOf(notifications).getLastRequestedPermission().requestCode);
        shadowOf(screens.context).grantPermissions(Manifest.permission.READ_CONTACTS);
        answerPermissionRequest(notifications, PackageManager.PERMISSION_GRANTED);
        awaitFilters();
        // The turn-on completes only after the grant answer arrives.
        assertTrue(favorites.isChecked());
        assertFalse(new CategoryNotificationFilter(screens.context).getFilters().contains(NotificationCategory.FAVORITES.name()));
    }

    @Test
    public void pickerListsTheInstalledAppsOfTheCategoryAndUncheckingOneStopsIt() throws Exception {
        installMail();
        // The mail package is already whitelisted, so its row should start checked.
        FavoriteStore store = new FavoriteStore(screens.context);
        store.filterModes.put(FilterKind.PACKAGE, ListMode.WHITELIST);
        store.addEntry(FilterKind.PACKAGE, "com.android.email");
        store.commit();
        // What the notification listener does when it starts.
        NotificationSourceManager.getInstance().loadConfig(screens.context);

        // KEY_NOTIFICATION_TYPE selects which category's installed apps the picker lists.
        NotificationPickerActivity picker = screens.open(NotificationPickerActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.EMAIL.name())
                .putExtra("NAVIGATION_STRATEGY_HOME", true));

        assertEquals(picker.getString(R.string.notifications_email_desctext),
                ((TextView) picker.findViewById(R.id.textview_subtitle)).getText().toString());
        ListView apps = picker.findViewById(R.id.listview_applications);
        assertEquals(Arrays.asList("Mail"), texts(apps, R.id.textview_name));

        CheckBox mail = apps.getAdapter().getView(0, null, apps).findViewById(R.id.checkbox_enable);
        // Checked because the package is whitelisted in the store.
        assertTrue(mail.isChecked());
        // Unchecking should take the package off the listener's whitelist.
        mail.performClick();
        awaitFilters();
        assertFalse(listenerRules().matches(FilterKind.PACKAGE, "com.android.email"));
    }

    @Test
    public void calendarsAreListedUnderTheirAccountAndUncheckingOneFiltersIt() {
        // Calendar 2 is filtered and committed before the screen opens, so its checkbox starts
        // unchecked.
        screens.service.addFilter(FilterType.CALENDAR_FILTER.code, 2L);
        screens.service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);

        NotificationCalendarsActivity calendars = screens.open(NotificationCalendarsActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.CALENDAR.name()));

        ListView list = calendars.findViewById(R.id.list_view_calendars);
        // One header row for the shared account comes first, then one row per calendar. texts puts
        // null wherever a row lacks that view.
        assertEquals(Arrays.asList("me@example.com", null, null), texts(list, R.id.text_view_head));
        assertEquals(Arrays.asList(null, "Personal", "Work"), texts(list, R.id.textview_name));
        // Row 1 is calendar 1 and row 2 is calendar 2, in PhoneData order.
        CheckBox personal = list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox_enable);
        assertTrue(personal.isChecked());
        assertFalse(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox_enable)).isChecked());

        // Unchecked, its events are held back from the watch's calendar sync too.
        personal.performClick();
        // Sorted because the order of the stored values is not what is tested. Unchecking calendar
        // 1 adds "1" beside the existing "2".
        assertEquals(Arrays.asList("1", "2"), sorted(screens.service.getFilterValues(FilterType.CALENDAR_FILTER.code)));
    }

    private static List<String> sorted(List<String> values) {
        // Sorts a copy, so the caller's list is left as it was.
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }

    private static String favoriteRow(RecyclerView rows, int position) {
        // Looks the row up by adapter position, so it reads the rebound view. The caller must idle
        // first so the RecyclerView has laid out after a change.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.text_view_contact_name)).getText().toString();
    }

    @Test
    public void favoritesShowTheChosenContactsInOrder() {
        // The order given is contact 8, then contact 7; the list must keep it.
        FavoriteContactController.getInstance(screens.service).updateFavoriteContacts(new ArrayList<>(Arrays.asList(
                new FavoriteListDto("8", "Bo Chan"), new FavoriteListDto("7", "Ann Lee"))));

        NotificationFavoriteContactsActivity favorites = screens.open(NotificationFavoriteContactsActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.FAVORITES.name()));

        RecyclerView rows = favorites.findViewById(R.id.recycler_favorites);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Rows are numbered from 1 in the chosen order.
        assertEquals("1. Bo Chan", ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_contact_name)).getText().toString());
        assertEquals("2. Ann Lee", ((TextView) rows.getChildAt(1).findViewById(R.id.text_view_contact_name)).getText().toString());
        assertEquals(View.GONE, favorites.findViewById(R.id.container_empty_favorites).getVisibility());
        // Moved or removed, the rows are numbered again from 1.
        favorites.adapter.onItemMoved(0, 1);
        ScreenService.idle();
        assertEquals("1. Ann Lee", favoriteRow(rows, 0));
        // Removing the first item, now contact 7, leaves contact 8 as row 1.
        favorites.adapter.removeItem(favorites.adapter.getItems().get(0));
        ScreenService.idle();
        assertEquals("1. Bo Chan", favoriteRow(rows, 0));
    }

    @Test
    public void favoritesDropAContactDeletedFromThePhoneWhenTheContactsChange() {
        // since they were chosen, contact 9 was deleted from the phone and contact 7 renamed
        FavoriteContactController favorites = FavoriteContactController.getInstance(screens.service);
        // Contact 7 is stored under an old name, and id 9 is absent from PhoneData, so a query for
        // it returns an empty cursor.
        favorites.updateFavoriteContacts(new ArrayList<>(Arrays.asList(
                new FavoriteListDto("7", "Ann"), new FavoriteListDto("9", "Cy Dorn"))));
        screens.open(NotificationFavoriteContactsActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.FAVORITES.name()));

        // A change notice on the contacts URI is what prompts the favorites to be checked against
        // the phone again.
        screens.context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);

        List<String> kept = new ArrayList<>();
        favorites.getFavoriteContacts().forEach(favorite -> kept.add(favorite.getCallerID() + " " + favorite.getName()));
        // Contact 9 is dropped and contact 7 takes the name the phone now gives it.
        assertEquals(Arrays.asList("7 Ann Lee"), kept);
    }

    @Test
    public void addListsThePhonesContactsAndTheChosenOnesPassTheListener() {
        FavoriteStore store = new FavoriteStore(screens.context);
        // Contact whitelist mode with no entries, so until Done is tapped no contact passes.
        store.filterModes.put(FilterKind.CONTACT, ListMode.WHITELIST);
        store.commit();
        NotificationFavoriteAddActivity add = screens.open(NotificationFavoriteAddActivity.class, new Intent());

        ListView contacts = add.findViewById(R.id.list_view_contacts);
        // The list fills some time after the screen opens; await polls until both PhoneData
        // contacts are in the adapter.
        LocalCloud.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Ann Lee", "Bo Chan"), texts(contacts, R.id.textview_name));

        ((CheckBox) contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.checkbox_enable)).performClick();
        // Done commits the checked rows. Only row 1, contact 8, was checked, so only id 8 joins
        // the whitelist and the favorites.
        add.onClickDone(null);
        assertTrue(listenerRules().matches(FilterKind.CONTACT, "8"));
        assertFalse(listenerRules().matches(FilterKind.CONTACT, "7"));
        assertEquals(1, screens.service.getFavoriteList().size());
    }
}
