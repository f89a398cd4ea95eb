/*
 * Circle widget: its alarm is set when the first instance is added and cancelled when the last is
 * removed, and each result from Widget is drawn as a condition glyph plus the temperature.
 */
package com.e7.easyweather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.e7.easyweather.R;
import com.e7.easyweather.classes.Weather;
import com.e7.easyweather.global.Global;
import com.e7.easyweather.global.Util;

public class WidgetCircle extends Widget {

    @Override
    public void onEnabled(Context context) {
        Util.scheduleUpdateCircle(context);
    }

    @Override
    public void onDisabled(Context context) {
        Util.clearUpdateCircle(context);
    }

    protected void updateWidget(Context context, AppWidgetManager widgetManager, Weather weather) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_circle);

        // Updating by ComponentName pushes the same views to every instance of this provider.
        ComponentName watchWidget = new ComponentName(context, WidgetCircle.class);
        if (weather != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String tempUnit = prefs.getString("units", "c");
            views.setImageViewBitmap(R.id.mainWeather, Widget
                    .buildUpdate(context, Global.getWeatherIcon(context, weather.condition.code)));
            // For temp 21 with units "c", this shows 21°C.
            views.setTextViewText(R.id.mainWeatherTemp,
                    weather.condition.temp + "°" + tempUnit.toUpperCase());
        } else {
            // Null weather draws the not_available string as a glyph and shows ERROR in place of
            // the temperature.
            views.setImageViewBitmap(R.id.mainWeather, Widget
                    .buildUpdate(context, context.getString(R.string.not_available)));
            views.setTextViewText(R.id.mainWeatherTemp,
                    "ERROR");
        }
        widgetManager.updateAppWidget(watchWidget, views);

    }

}
