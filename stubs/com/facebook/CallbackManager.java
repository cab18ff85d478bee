// Stand-in for the Facebook SDK's CallbackManager (a sign-in service not reachable here): the
// activity forwards its results here, and they reach the callback registered for their request
// code (see LoginManager).
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * Returns true when a callback was registered for this request code and got the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
