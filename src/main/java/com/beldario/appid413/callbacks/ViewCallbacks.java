package com.beldario.appid413.callbacks;

/**
 * View lifecycle hooks with no arguments.
 */
public interface ViewCallbacks {

    void initViews();

    void bindViews();

    void releaseViews();
}
