package app.timeout;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

import app.util.ActivityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocaleHelper {
    public static LocaleHelper instance;
    public LocationManager locationManager;
    public Context context;

    public static LocaleHelper getInstance() {
        if (instance == null) {
            instance = new LocaleHelper();
        }
        return instance;
    }

    public String getLanguage() {
        // Reads the system configuration, not the app's own resources.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public String getLocaleTag() {
        String language   = Resources.getSystem().getConfiguration().locale.getLanguage();
        String resolution = Resources.getSystem().getConfiguration().locale.getCountry();

        // For example "en-US". An empty country gives "en-".
        return language +"-"+ resolution;
    }

    /**
     * True for an English language code, with or without a country: "en", "en-GB", "EN_us".
     */
    public boolean isEnglish(String language) {
        return language != null && language.toLowerCase(Locale.ROOT).matches("en([-_].*)?");
    }

    public boolean isUsLocale() {
        return Resources.getSystem().getConfiguration().locale.equals(Locale.US);
    }

    public String formatTime(Date date, boolean is24Hours) {
        String time;
        if (is24Hours) {
            // Uses the default locale. "h:mm aa" gives e.g. "3:05 PM".
            time = new SimpleDateFormat("HH:mm").format(date);
        } else {
            time = new SimpleDateFormat("h:mm aa").format(date);
        }
        return time;
    }

    /**
     * format needs one %s for the language, e.g. "help_%s.html" becomes "help_fr.html". When ActivityUtils.exists
     * returns false, the "en" name is returned without a second check. context must be set first.
     */
    public String resolveLocalizedFormat(String format) {
        String result;
        String lang = getLanguage();

        String localized = String.format(format, lang);
        if (ActivityUtils.exists(context.getApplicationContext().getAssets(), localized)) {
            result = localized;
        } else {
            lang = "en"; // default is English
            result = String.format(format, lang);
        }
        return result;
    }
}
