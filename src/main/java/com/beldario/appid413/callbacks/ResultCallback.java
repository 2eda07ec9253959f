/*
 * Single-method callback that receives a result as a key/value string pair.
 */
package com.beldario.appid413.callbacks;

public interface ResultCallback {
     void onResult(String key, String value);
}
