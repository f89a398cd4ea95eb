/*
 * Schedules and cancels a repeating alarm for each of the three widget providers, so that each one
 * gets a broadcast with Widget.ACTION_update about every 15 minutes. Each schedule method builds
 * its provider's PendingIntent, cancels any alarm already set with it, and then sets a new one.
 * Each clear method cancels with an equal intent. Because getBroadcast returns the existing
 * PendingIntent when the component and action match, the cancel and set calls for one provider
 * always refer to the same alarm, and the three providers never cancel each other's alarms.
 */
package com.e7.easyweather.global;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.e7.easyweather.widget.Widget;
import com.e7.easyweather.widget.WidgetCircle;
import com.e7.easyweather.widget.WidgetForecast;
import com.e7.easyweather.widget.WidgetNormal;

public class Util {

    private static int minutes = 15;
    /**
     * Computed once when the class loads, so 15 minutes gives 900 seconds; changing minutes later
     * would not change this value.
     */
    private static int seconds = minutes * 60;

    public static void scheduleUpdate(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The product is taken in int and only then widened to long, so 900 seconds becomes 900000
        // ms here.
        long interval = seconds * 1000;
        PendingIntent pIntent = getAlarmIntent(context);
        alarm.cancel(pIntent);
        // RTC uses wall-clock time and does not wake the device. The first alarm is due at once,
        // and later ones are inexact, so the system may shift or batch them.
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pIntent);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, WidgetNormal.class);
        intent.setAction(Widget.ACTION_update);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static void clearUpdate(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getAlarmIntent(context));
    }


    public static void scheduleUpdateCircle(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        long interval = seconds * 1000;
        PendingIntent pIntent = getAlarmIntentCircle(context);
        alarm.cancel(pIntent);
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pIntent);
    }

    private static PendingIntent getAlarmIntentCircle(Context context) {
        Intent intent = new Intent(context, WidgetCircle.class);
        intent.setAction(Widget.ACTION_update);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static void clearUpdateCircle(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getAlarmIntentCircle(context));
    }


    public static void scheduleUpdateForecast(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        long interval = seconds * 1000;
        PendingIntent pIntent = getAlarmIntentForecast(context);
        alarm.cancel(pIntent);
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pIntent);
    }

    public static PendingIntent getAlarmIntentForecast(Context context) {
        Intent intent = new Intent(context, WidgetForecast.class);
        intent.setAction(Widget.ACTION_update);

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static void clearUpdateForecast(Context context) {
        final AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getAlarmIntentForecast(context));
    }

}
