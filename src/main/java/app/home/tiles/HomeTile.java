/*
 * Lists the kinds of tile on the home screen and maps each kind to a localized title, or from a
 * stored name string back to the kind. The two prebuilt lists fix the tile order with and without
 * the world clock. BLANK appears in neither list and has no title or name mapping.
 */
package app.home.tiles;

import android.content.Context;

import com.hp.wearable.ferrari.R;

import java.util.ArrayList;

// Contains the home tile types and corresponding strings
public enum
HomeTile {
    // Home tiles
    BRAND_URL,
    ACTIVITY,
    NOTIFICATIONS,
    WORLD_CLOCK,
    SETTINGS,
    BLANK;

    // Tiles without the world clock.
    public static ArrayList<HomeTile> tilesWithoutClock = new ArrayList<HomeTile>() {
        {
            add(BRAND_URL);
            add(ACTIVITY);
            add(NOTIFICATIONS);
            add(SETTINGS);
        }
    };

    /**
     * Same order as tilesWithoutClock, with WORLD_CLOCK placed between NOTIFICATIONS and SETTINGS.
     * Both lists are public and mutable, so any change made to them is seen by every caller.
     */
    public static ArrayList<HomeTile> allTiles = new ArrayList<HomeTile>() {
        {
            add(BRAND_URL);
            add(ACTIVITY);
            add(NOTIFICATIONS);
            add(WORLD_CLOCK);
            add(SETTINGS);

        }
    };


    /**
     * Reads the title from string resources. BLANK falls to the default case and gets null, so
     * callers must handle a null title. A null type throws NullPointerException from the enum
     * switch.
     */
    public static String getTitle(HomeTile type, Context context) {
        switch (type) {
            case BRAND_URL:
                return context.getString(R.string.home_tiles_shop_titletext);
            case ACTIVITY:
                return context.getString(R.string.home_tiles_activity_titletext);
            case NOTIFICATIONS:
                return context.getString(R.string.home_tiles_notifications_titletext);
            case WORLD_CLOCK:
                return context.getString(R.string.home_tiles_worldclock_titletext);
            case SETTINGS:
                return context.getString(R.string.settings_title);
            default:
                return null;
        }
    }

    /**
     * Matches camel-case names, not the enum constant names: "WorldClock" gives WORLD_CLOCK, but
     * "WORLD_CLOCK" gives null. No name maps to BLANK. A null name throws NullPointerException
     * from the string switch.
     */
    public static HomeTile fromName(String name) {
        switch (name) {
            case "BrandUrl":
                return BRAND_URL;
            case "Activity":
                return ACTIVITY;
            case "Notifications":
                return NOTIFICATIONS;
            case "WorldClock":
                return WORLD_CLOCK;
            case "Settings":
                return SETTINGS;
            default:
                return null;
        }
    }
}
