package com.baidu.bpit.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Makes a context's resources use a given locale instead of the system one.
 */
public class LocaleOverrider {

    /**
     * A null locale leaves the context's configuration as it is.
     */
    @SuppressWarnings("deprecation")
    public static void overrideLocale(Context context, Locale locale) {
        if (context == null || locale == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (locale.equals(configuration.locale)) {
            return;
        }
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
