package com.app.earneo;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.app.earneo.utils.PrefHelper;
import com.facebook.FacebookSdk;

/**
 * Application subclass that sets up the shared preferences helper and the Facebook SDK once,
 * before any screen starts.
 */
public class AppController extends Application {

    private static AppController instance;
    private RequestQueue requestQueue;
    // Videos watched since the last interstitial ad.
    public int watchingCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PrefHelper.initPrefHelper(this);
        // Library manifests are not merged here, so the Facebook SDK is started by hand.
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * Returns the instance stored in onCreate, so it is null until the application object has been
     * created.
     */
    public static AppController getInstance() {
        return instance;
    }

    /**
     * The queue is created on the first call and reused for every later request.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }
}
