// Stand-in for the Twitter Kit sign-in SDK (not served here): the sign-in client. It opens no screen: authorize
// answers at once through TwitterCore (failure unless a test made an account exist), so
// onActivityResult has nothing to do.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterCore.getInstance().authorize(callback);
    }

    /**
     * Does nothing, unlike Twitter Kit, which completes sign-in here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
