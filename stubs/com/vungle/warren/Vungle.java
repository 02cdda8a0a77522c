// Stand-in for the Vungle ads SDK (not served here): the SDK entry point. By default no ad is ever
// available: init reports an error and isInitialized() stays false, so the app's ad code is skipped.
// Only a test's own call to setAdAvailableForTest(true) makes the next init succeed, after which
// loads succeed, canPlayAd is true and playAd runs the callbacks of a completed ad at once.
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

public final class Vungle {

    private static boolean adAvailableForTest;
    private static boolean initialized;
    static Context context;

    private Vungle() {
    }

    // Test hook: true lets the next init succeed and ads play; false returns to no ads at all.
    public static void setAdAvailableForTest(boolean available) {
        adAvailableForTest = available;
        if (!available) {
            initialized = false;
            context = null;
        }
    }

    /**
     * Calls back at once, unlike Vungle, whose init finishes asynchronously.
     */
    public static void init(String appId, Context appContext, InitCallback callback, VungleSettings settings) {
        if (!adAvailableForTest) {
            callback.onError(new VungleException("Ads are not available"));
            return;
        }
        context = appContext.getApplicationContext();
        initialized = true;
        callback.onSuccess();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        if (canPlayAd(placementId))
            callback.onAdLoad(placementId);
        else
            callback.onError(placementId, new VungleException("No ad available"));
    }

    public static boolean canPlayAd(String placementId) {
        // Ignores the placement, unlike Vungle, which checks that placement's cached ad.
        return initialized && adAvailableForTest;
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (callback == null)
            return;
        if (!canPlayAd(placementId)) {
            callback.onError(placementId, new VungleException("No ad available"));
            return;
        }
        callback.onAdStart(placementId);
        callback.onAdEnd(placementId, true, false);
        callback.onAdEnd(placementId);
    }
}
