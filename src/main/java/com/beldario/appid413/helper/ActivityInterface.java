/*
 * Declares two activity hooks: a JSON download and a resume step.
 */
package com.beldario.appid413.helper;

public interface ActivityInterface {
    void downloadJSON();
    void onResume();
}
