// Stand-in for the Vungle ads SDK (not served here): banner loading. A banner is available only when
// Vungle.setAdAvailableForTest(true) was called and init succeeded; otherwise loading reports an
// error and getBanner returns null.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public final class Banners {

    private Banners() {
    }

    public static void loadBanner(String placementId, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.loadAd(placementId, callback);
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig config, PlayAdCallback callback) {
        if (!Vungle.canPlayAd(placementId))
            return null;
        return new VungleBanner(Vungle.context);
    }
}
