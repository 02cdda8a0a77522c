// Stand-in for the ComplexView library (not served here): a plain RelativeLayout container that
// inflates from XML. The app only finds it and sets click listeners on it.
package com.blure.complexview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ComplexView extends RelativeLayout {

    public ComplexView(Context context) {
        super(context);
    }

    public ComplexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComplexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
