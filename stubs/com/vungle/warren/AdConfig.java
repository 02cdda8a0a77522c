// Stand-in for the Vungle ads SDK (not served here): ad play options and the banner sizes.
package com.vungle.warren;

public class AdConfig {

    public enum AdSize {
        VUNGLE_MREC
    }
}
