// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service; the real SDK needs an app id
// and its servers). Initialising only keeps the application context and logs it; sign-in goes
// through the stand-in LoginManager and FacebookActivity.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            Log.i("FacebookSdk", "initialised for " + applicationContext.getPackageName());
        }
    }
}
