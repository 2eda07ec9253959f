/*
 * Schedules a single wake-up broadcast to AlarmReceiver at a random afternoon time on the
 * following day. Every call builds the same PendingIntent, with a fixed request code and action,
 * so a new schedule replaces the previous alarm rather than adding another.
 */
package com.beldario.appid413.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {

    public static String alarmAction = "com.beldario.alarm_action";
    private AlarmManager alarmManager;
    private Context context;
    private final String logTag;
    private final int requestCode;

    public AlarmHelper(Context context)
    {
        //1 - Constructor
        this.logTag = "AlarmHelper";
        this.requestCode = 146;
        Log.d(logTag, "Constructor call");

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent()
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and action.
        // That is what lets AlarmManager treat repeated schedules as the same alarm.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar getNextDayCalendar()
    {
        Calendar calendar = Calendar.getInstance();

        //1. Set time
        calendar.set(Calendar.HOUR_OF_DAY, randomBetween(14, 17));
        calendar.set(Calendar.MINUTE, randomBetween(0, 45));
        calendar.set(Calendar.SECOND, randomBetween(0, 60));

        // 2. Add day
        calendar.add(Calendar.DAY_OF_WEEK, 1);

        return calendar;
    }

    public void scheduleNextDayTask()
    {
        Log.d(logTag, "setNextDayTask call");

        // 1. Get next day calendar event
        Calendar nextDayCalendar = getNextDayCalendar();

        // 2. Get Intent to handle it
        PendingIntent pendingIntent = createPendingIntent();

        // 3. Set alarm
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            setExactAlarm(alarmManager, nextDayCalendar.getTimeInMillis(), pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextDayCalendar.getTimeInMillis(), pendingIntent);
        }

        Log.d(logTag, "Set alarm at: " + nextDayCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nextDayCalendar.get(Calendar.MINUTE) + ", " + nextDayCalendar.get(Calendar.DAY_OF_WEEK) );
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager manager, long timeInMillis, PendingIntent pendingIntent)
    {
        manager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    }

    private int randomBetween(int a, int b)
    {
        Random r = new Random();
        // nextInt(b - a + 1) yields 0 to b - a, which is then shifted by a. For a = 14 and b = 17
        // that is nextInt(4) plus 14, giving 14 to 17.
        return r.nextInt(b - a + 1) + a;
    }
}
