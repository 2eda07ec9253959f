package com.beldario.appid413.helper;

/**
 * The map's default language, as AssetJsonLoader stores it from the server JSON; "" when none is
 * configured. Without a preferences manager the same preferences are read through PrefsIoUtil.
 */
public class LangHelper {

    public static final String DEFAULT_LANG_PREF = "map_default_lang";

    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    public boolean isLangDefLang(String lang) {
        // An unconfigured default is "", so only an empty lang matches; a null lang throws
        // NullPointerException.
        return lang.equals(getDefLang());
    }

    private String getDefLang() {
        if (preferences == null) {
            // The same key with the same "" default as the manager path, so both read one value.
            return PrefsIoUtil.getString(DEFAULT_LANG_PREF, "");
        }
        return preferences.loadStringPreferences(DEFAULT_LANG_PREF);
    }
}
