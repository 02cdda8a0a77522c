// Stand-in for the Localization Activity library's listener (not served here): told before and
// after LocalizationActivityDelegate changes the app language.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();

    void onAfterLocaleChanged();
}
