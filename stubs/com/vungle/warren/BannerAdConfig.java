// Stand-in for the Vungle ads SDK (not served here): banner options. The stand-in banner has one
// fixed size, so the size set here is not used.
package com.vungle.warren;

public class BannerAdConfig {

    public void setAdSize(AdConfig.AdSize adSize) {
    }
}
