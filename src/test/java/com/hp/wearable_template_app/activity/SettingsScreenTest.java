package com.hp.wearable_template_app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings.AppSettings;
import com.hp.wearable.ferrari.R;

/** Settings, opened from Home's Settings tile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsScreenTest {

    private ScreenService screens;

    @Before
    public void setUp() {
        screens = new ScreenService();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    @Test
    public void settingsShowTheStoredGoalClockFormatAndSilencePeriod() {
        AppSettings stored = new AppSettings(screens.context).load();
        stored.dailyGoalStep = 7500;
        stored.clockFormat24H = true;
        stored.dndEnabled = true;
        stored.dndStartHour = 22;
        stored.dndStartMinute = 30;
        stored.dndEndHour = 6;
        stored.dndEndMinute = 45;
        stored.save();

        SettingsActivity settings = screens.open(SettingsActivity.class, new Intent());

        assertEquals("7,500 steps", ((Button) settings.findViewById(R.id.button_set_goal)).getText().toString());
        assertEquals(settings.getString(R.string.settings_label_24h_text),
                ((Button) settings.findViewById(R.id.button_select_date_format)).getText().toString());
        assertEquals("22:30", ((Button) settings.findViewById(R.id.button_silence_start)).getText().toString());
        assertEquals("06:45", ((Button) settings.findViewById(R.id.button_silence_end)).getText().toString());
    }
}
