package com.beldario.appid413.callbacks;

/**
 * The pop-up promo's hooks: close it, or open the premium screen at a page.
 */
public interface SettingsCallbacks {

    void closePopUp(boolean isChecked);

    void openBuyScreen(int page);
}
