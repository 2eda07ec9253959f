package com.beldario.appid413.util;

import android.content.Context;

/**
 * The brand colour provider under the name EditPointActivity imports.
 */
public class BackgroundColorProvider extends com.beldario.appid413.theme.BackgroundColorProvider {

    public BackgroundColorProvider(Context context) {
        super(context);
    }
}
