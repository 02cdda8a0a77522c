// Stand-in for the Vungle ads SDK (not served here): the banner View. It shows nothing; it takes an MREC's
// 300x250dp so the slot it is added to has the banner's size.
package com.vungle.warren;

import android.content.Context;
import android.view.View;

public class VungleBanner extends View {

    VungleBanner(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (300 * density));
        setMinimumHeight((int) (250 * density));
    }
}
