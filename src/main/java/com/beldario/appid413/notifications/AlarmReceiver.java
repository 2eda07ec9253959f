/*
 * Handles the daily alarm as well as boot and app-update broadcasts. Each one reschedules the next
 * day's alarm and sends an analytics event with the location-permission status and the app id. On
 * one weekday, chosen by locale, it also starts the map and database update service and the config
 * service. Rescheduling on boot matters because AlarmManager alarms do not survive a reboot.
 */
package com.beldario.appid413.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid413.helper.Settings;
import com.beldario.appid413.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    final String logTag = "AlarmReceiver";
    final int alarmId = 45323;
    final int serviceId = 3444;
    AlarmHelper alarmHelper;

    private static String channelUpdate = "channel_update";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(logTag, "action: " + action);

        // Any other action is ignored. The boot and package-replaced actions restart the daily
        // chain, which the alarm itself keeps going.
        if (AlarmHelper.alarmAction.equals(action)
                || action.equals("android.intent.action.BOOT_COMPLETED")
                || action.equals("android.intent.action.QUICKBOOT_POWERON")
                || action.equals("android.intent.action.REBOOT")
                || action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            this.alarmHelper = new AlarmHelper(context);
            this.alarmHelper.scheduleNextDayTask();

                Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-XXXXXXXX-X");
                String appId = new Settings().getAppId(context);

            // The event action is "status: true" or "status: false". Before Marshmallow the status
            // is always true, because permissions are granted at install.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: " + hasLocationPermission(context))
                    .setLabel(appId)
                    .build());

            Log.d(logTag, "Point");

             Calendar calDate = Calendar.getInstance();
            int day = calDate.get(Calendar.DAY_OF_WEEK);
            int value;

            // The check day depends on the default language: English runs on Monday, Russian on
            // Tuesday and any other on Wednesday. For example, a Russian-language device receiving
            // the alarm on a Tuesday starts both services.
            if (Locale.getDefault().getLanguage().equals("en"))
                value = Calendar.MONDAY;
            else if (Locale.getDefault().getLanguage().equals("ru"))
                value = Calendar.TUESDAY;
            else
                value = Calendar.WEDNESDAY;


            if (day == value) {
                // From Oreo on, background apps may not start services with startService, so the
                // services are started as foreground services and must call startForeground
                // themselves.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startServiceCompat(context, NewMapOrDbService.class);
                    startServiceCompat(context, ConfigService.class);
                } else {
                    context.startService(new Intent(context, NewMapOrDbService.class));
                    context.startService(new Intent(context, ConfigService.class));
                }
            }
        }
    }

    private void startServiceCompat(Context context, Class<?> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, clazz));
        } else {
            context.startService(new Intent(context, clazz));
        }
    }

    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
