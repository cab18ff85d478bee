// Stand-in for the Firebase SDK's FirebaseApp (not served by any registry here, and the real one
// needs a google-services.json). It only keeps the default app and logs its initialisation;
// the analytics and crash-report stand-ins beside it work without it.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Initialises the default app once; later calls return the same instance.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "Default app initialised for " + context.getPackageName());
        }
        return instance;
    }
}
