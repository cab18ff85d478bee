// Stand-in for the Firebase Crashlytics SDK (not served by any registry here, and the real one
// needs a google-services.json). It keeps the collection switch and logs it; crashes stay in the
// device log, nothing is uploaded.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseCrashlytics", "crash collection " + (collectionEnabled ? "on" : "off"));
    }
}
