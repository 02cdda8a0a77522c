// Stand-in for the Vungle ads SDK (not served here): told whether an ad or banner loaded.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
