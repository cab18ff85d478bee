/*
 * Fields shared by the auth tasks: token, listener, Android context, client id and parser, each
 * set by the subclass constructors.
 */
package app.cloud.auth.task;

import android.content.Context;

import app.cloud.auth.AuthResponseParser;
import app.node.callbacks.ResultListener;

import com.hp.models.cloudservicemodel.AccessToken;

public class TaskContext {
    public AccessToken token;
    public ResultListener callback;
    public Context context;
    public String clientId;
    public AuthResponseParser parser;

}
