/*
 * A broadcast receiver that handles the action com.beldario.supermap.downloadfinished by
 * refreshing a DownloadActivity's button, download state and map state, the same three steps
 * UnZipHelper runs after extraction. It does nothing for other actions, for an activity of another
 * type, or when no activity was given.
 */
package com.beldario.appid413.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid413.activities.DownloadActivity;

public class UnzipReceiver extends BroadcastReceiver {

    final static String TAG = "UnzipReceiver";
    Activity activity;

    /**
     * Without an activity, onReceive does nothing.
     */
    public UnzipReceiver() {
    }

    public UnzipReceiver(Activity activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Log.d(TAG, "action = " + action);

        if (action.equals("com.beldario.supermap.downloadfinished") && activity instanceof DownloadActivity) {


            ((DownloadActivity) activity).checkDownloadButton();
            ((DownloadActivity) activity).applyDownloadState(((DownloadActivity) activity).getDownloadState());


            ((DownloadActivity) activity).refreshMapState();


        }

    }

}
