package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cloud.LocalCloud;
import app.config.notify.NotificationSourceManager;
import app.data.filter.CategoryNotificationFilter;
import app.favorites.FavoriteContactController;
import app.model.FilterType;
import app.model.NotificationCategory;
import calendar.access.CalendarAccess;
import com.hp.models.dtos.FavoriteListDto;
import com.hp.wearable.ferrari.R;

/** The notification settings and the screens their Edit buttons open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationScreensTest {

    private ScreenService screens;

    /** The phone's calendars and contacts, as their providers give them. */
    public static class PhoneData extends ContentProvider {
        static final Object[][] calendars = {
                {1L, "me@example.com", "com.google", "Personal", "me@example.com", 1},
                {2L, "me@example.com", "com.google", "Work", "me@example.com", 1}};
        static final Object[][] contacts = {{"7", "Ann Lee"}, {"8", "Bo Chan"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean calendar = uri.getAuthority().equals(CalendarContract.AUTHORITY);
            MatrixCursor cursor = new MatrixCursor(calendar ? CalendarAccess.calendarProjection
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (Object[] row : calendar ? calendars : contacts) {
                if (!calendar || args == null || row[1].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        NotificationSourceManager.instance = null;
        FavoriteContactController.instance = null;
        screens = new ScreenService();
        Robolectric.setupContentProvider(PhoneData.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        shadowOf(screens.context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        screens.stop();
    }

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
    public void notificationsShowEachCategoryWithItsSwitch() {
        CategoryNotificationFilter filter = new CategoryNotificationFilter(screens.context);
        filter.addFilter(NotificationCategory.EMAIL.code);
        filter.save();

        NotificationActivity notifications = screens.open(NotificationActivity.class,
                new Intent().putExtra("NAVIGATION_STRATEGY_HOME", true));

        View calls = notifications.findViewById(R.id.call_ctn);
        View email = notifications.findViewById(R.id.email_ctn);
        assertEquals(notifications.getString(R.string.notifications_calls_itemtext),
                ((TextView) calls.findViewById(R.id.notification_lbl)).getText().toString());
        assertTrue(((SwitchCompat) calls.findViewById(R.id.notification_swt)).isChecked());
        assertFalse(((SwitchCompat) email.findViewById(R.id.notification_swt)).isChecked());
        // Opened from Home: no setup button.
        assertEquals(View.GONE, notifications.findViewById(R.id.container_bottom_button).getVisibility());
    }

    @Test
    public void pickerListsTheInstalledAppsOfTheCategory() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.android.email";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(screens.context.getPackageManager()).installPackage(mail);
        // What the notification listener does when it starts.
        NotificationSourceManager.getInstance().loadConfig(screens.context);

        NotificationPickerActivity picker = screens.open(NotificationPickerActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.EMAIL.name())
                .putExtra("NAVIGATION_STRATEGY_HOME", true));

        assertEquals(picker.getString(R.string.notifications_email_desctext),
                ((TextView) picker.findViewById(R.id.textview_subtitle)).getText().toString());
        assertEquals(Arrays.asList("Mail"), texts(picker.findViewById(R.id.listview_applications), R.id.textview_name));
    }

    @Test
    public void calendarsAreListedUnderTheirAccountWithTheirFilter() {
        screens.service.addFilter(FilterType.CALENDAR_FILTER.code, 2L);
        screens.service.applyFilterChanges(FilterType.CALENDAR_FILTER.code);

        NotificationCalendarsActivity calendars = screens.open(NotificationCalendarsActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.CALENDAR.name()));

        ListView list = calendars.findViewById(R.id.list_view_calendars);
        assertEquals(Arrays.asList("me@example.com", null, null), texts(list, R.id.text_view_head));
        assertEquals(Arrays.asList(null, "Personal", "Work"), texts(list, R.id.textview_name));
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox_enable)).isChecked());
        assertFalse(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox_enable)).isChecked());
    }

    @Test
    public void favoritesShowTheChosenContactsInOrder() {
        FavoriteContactController.getInstance(screens.service).updateFavoriteContacts(new ArrayList<>(Arrays.asList(
                new FavoriteListDto("8", "Bo Chan"), new FavoriteListDto("7", "Ann Lee"))));

        NotificationFavoriteContactsActivity favorites = screens.open(NotificationFavoriteContactsActivity.class, new Intent()
                .putExtra("KEY_NOTIFICATION_TYPE", NotificationCategory.FAVORITES.name()));

        RecyclerView rows = favorites.findViewById(R.id.recycler_favorites);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("1. Bo Chan", ((TextView) rows.getChildAt(0).findViewById(R.id.text_view_contact_name)).getText().toString());
        assertEquals("2. Ann Lee", ((TextView) rows.getChildAt(1).findViewById(R.id.text_view_contact_name)).getText().toString());
        assertEquals(View.GONE, favorites.findViewById(R.id.container_empty_favorites).getVisibility());
    }

    @Test
    public void addListsThePhonesContacts() {
        NotificationFavoriteAddActivity add = screens.open(NotificationFavoriteAddActivity.class, new Intent());

        ListView contacts = add.findViewById(R.id.list_view_contacts);
        LocalCloud.await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Ann Lee", "Bo Chan"), texts(contacts, R.id.textview_name));
    }
}
