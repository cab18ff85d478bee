package com.hp.wearable_template_app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.data.DatabaseHelper;
import app.settings.WatchConfig;
import app.worldclock.WorldClockController;
import com.hp.controller.MainService;

/**
 * Test helper for the screens: the app's settings loaded as the app loads them, MainService
 * created as the system creates it, and its binder handed to every screen that binds it.
 */
final class ScreenService {

    final Application context = RuntimeEnvironment.getApplication();
    final ServiceController<MainService> controller;
    final MainService service;

    ScreenService() {
        DatabaseHelper.sharedDatabase = null;
        WorldClockController.instance = null;
        WatchConfig.INSTANCE.loadSettings(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f00e2a7b94d31");
        Intent bind = new Intent(context, MainService.class);
        controller = Robolectric.buildService(MainService.class, bind).create();
        IBinder binder = controller.get().onBind(bind);
        service = ((MainService.LocalBinder) binder).getService();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MainService.class), binder);
    }

    /** The watch's system attributes as the app stores them when it reads them from the watch. */
    void storeWatchAttributes(String... values) {
        for (int i = 0; i < values.length; i++) {
            service.dataStorage.storage.systemAttributeDao.database.execSQL(
                    "INSERT INTO system_attributes_table (system_attribute_id , system_attribute_value ) VALUES (? , ?);",
                    new Object[]{String.valueOf(i + 1), values[i]});
        }
    }

    /** Opens the screen from the intent and lets it receive the bound service. */
    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup();
        idle();
        return opened.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() {
        controller.destroy();
        idle();
    }
}
