package com.beldario.appid413.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Resources in the language chosen in the settings. Locale.getDefault() is left as the system's,
 * since the offline-map offer compares the system language.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        // Copied, so the base context's own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        // Only resources read through the new context use the language; Locale.getDefault() stays
        // the system's.
        return new MyContextWrapper(context.createConfigurationContext(configuration));
    }
}
