package com.beldario.appid413.colors;

import android.content.Context;

/**
 * The brand colour provider under the name MarkersAdapter and MarkerIconHelper import.
 */
public class BackgroundColorProvider extends com.beldario.appid413.theme.BackgroundColorProvider {

    public BackgroundColorProvider(Context context) {
        super(context);
    }
}
