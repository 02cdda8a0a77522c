// Stand-in for the Localization Activity library's activity delegate (not served here): keeps the
// chosen language in SharedPreferences and applies it to the activity's resources. With no
// language chosen, the device locale is left as it is.
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the chosen language tag in the "localization" preferences and applies it to the activity's
 * Resources and to Locale's default. When no tag is stored, the locale is left alone. setLanguage
 * notifies the listeners before and after the change and then recreates the activity. onResume
 * recreates the activity when the stored tag differs from the one it applied.
 */
public class LocalizationActivityDelegate {

    private static final String PREFS = "localization";
    private static final String KEY_LANGUAGE = "language";

    private final Activity activity;
    private final List<OnLocaleChangedListener> listeners = new ArrayList<>();
    private String languageAtCreate;

    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addOnLocaleChangedListener(OnLocaleChangedListener listener) {
        listeners.add(listener);
    }

    public void onCreate(Bundle savedInstanceState) {
        languageAtCreate = storedLanguage(activity);
        apply(activity.getResources(), languageAtCreate);
    }

    // Another screen may have changed the language while this one was in the background.
    public void onResume(Context context) {
        String language = storedLanguage(context);
        if (language != null && !language.equals(languageAtCreate))
            activity.recreate();
    }

    public Context getApplicationContext(Context applicationContext) {
        return applicationContext;
    }

    public Resources getResources(Resources resources) {
        apply(resources, languageAtCreate);
        return resources;
    }

    public void setLanguage(Context context, String language) {
        if (language.equals(storedLanguage(context)))
            return;
        for (OnLocaleChangedListener listener : listeners)
            listener.onBeforeLocaleChanged();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
        languageAtCreate = language;
        apply(activity.getResources(), language);
        for (OnLocaleChangedListener listener : listeners)
            listener.onAfterLocaleChanged();
        activity.recreate();
    }

    private static String storedLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
    }

    private static void apply(Resources resources, String language) {
        if (language == null)
            return;
        Locale locale = Locale.forLanguageTag(language);
        if (locale.equals(resources.getConfiguration().locale))
            return;
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
