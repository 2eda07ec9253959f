/*
 * Adapts GraphHopper's Translation to the context's locale by passing every call to one
 * translation, picked at construction from a map that all instances share and that is loaded on
 * first use.
 */
package com.beldario.appid413.helper;

import android.content.Context;

import com.graphhopper.util.Translation;
import com.graphhopper.util.TranslationMap;

import java.util.Locale;
import java.util.Map;

/**
 * GraphHopper's turn texts in the context's language, falling back to English.
 */
public class DirectionsLang implements Translation {

    /**
     * Shared by every instance and read or set only inside the synchronized getter.
     */
    private static TranslationMap translations;

    private final Translation translation;

    public DirectionsLang(Context context) {
        // The locale is read from the context's configuration, so a context built by
        // MyContextWrapper.wrap gets the language set there.
        translation = getTranslations().getWithFallBack(context.getResources().getConfiguration().locale);
    }

    /**
     * Imported once: doImport reads every language file in the GraphHopper jar.
     */
    private static synchronized TranslationMap getTranslations() {
        // The method is synchronized, so two first callers cannot both run the import.
        if (translations == null) {
            translations = new TranslationMap().doImport();
        }
        return translations;
    }

    @Override
    public String tr(String key, Object... params) {
        return translation.tr(key, params);
    }

    @Override
    public Map<String, String> asMap() {
        return translation.asMap();
    }

    @Override
    public Locale getLocale() {
        return translation.getLocale();
    }

    @Override
    public String getLanguage() {
        return translation.getLanguage();
    }
}
