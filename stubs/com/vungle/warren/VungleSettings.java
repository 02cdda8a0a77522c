// Stand-in for the Vungle ads SDK (not served here): init settings. Nothing here uses them, so the
// builder only accepts the calls the app makes.
package com.vungle.warren;

public class VungleSettings {

    public static class Builder {

        public Builder setMinimumSpaceForAd(long bytes) {
            return this;
        }

        public Builder setMinimumSpaceForInit(long bytes) {
            return this;
        }

        public Builder setAndroidIdOptOut(boolean optOut) {
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings();
        }
    }
}
