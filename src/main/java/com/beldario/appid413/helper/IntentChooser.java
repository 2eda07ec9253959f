/*
 * Sends plain text to whichever app the user picks in the system chooser, starting it straight
 * from the constructor.
 */
package com.beldario.appid413.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shares text through the system chooser as soon as it is constructed.
 */
public class IntentChooser {

    public IntentChooser(Context context, String text, String subject, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // A null subject leaves the extra out.
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        Intent chooser = Intent.createChooser(send, chooserTitle);
        // A context that is not an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
