// Stand-in for the Facebook SDK's FacebookException (a sign-in service not reachable here): the
// error a failed stand-in sign-in reports to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
