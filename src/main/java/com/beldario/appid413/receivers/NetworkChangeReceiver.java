/*
 * Receives broadcasts but acts on none of them: both the constructor and onReceive are empty.
 */
package com.beldario.appid413.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
