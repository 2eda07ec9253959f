/*
 * Single no-argument callback, declared apart from java.lang.Runnable.
 */
package com.beldario.appid413.callbacks;

public interface RunnableCallback {
    void run();
}
