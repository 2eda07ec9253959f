package com.beldario.appid413.callbacks;

/**
 * Control hooks; setLoading and setEnabledState each take one boolean.
 */
public interface ControlCallbacks {

    void onBack();

    void dismissAll();

    void showMessage(String message);

    void setLoading(boolean status);

    void setEnabledState(boolean enable);

    void hideDialog();

    void prepare();
}
