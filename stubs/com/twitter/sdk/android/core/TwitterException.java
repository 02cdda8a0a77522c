// Stand-in for the Twitter Kit sign-in SDK (not served here): the error a failed sign-in or API call reports.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
