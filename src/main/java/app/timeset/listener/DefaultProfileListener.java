/*
 * No-op ProgressListener base class; subclasses override the callbacks they need and set
 * listenerName.
 */
package app.timeset.listener;

import app.activity.ProgressListener;

public class DefaultProfileListener implements ProgressListener {

    public String listenerName = "DefaultProfileListener";

    @Override
    public void onProgress(String status) {
    }

    @Override
    public void onComplete(String status) {
    }
}
