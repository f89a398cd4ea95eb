/*
 * Standard widget: like the others, it sets and clears its own alarm as the first instance is
 * added and the last one removed. It draws Widget's result with the condition description, city
 * name and a clock time zone as well. Every callback is skipped when the context is null.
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

public class WidgetNormal extends Widget {
    /**
     * Set to the last non-null Weather drawn. Being static, it is shared by all instances in the
     * process and lasts only as long as the process.
     */
    private static Weather weather;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(context !=null) {
            get_data(context, appWidgetManager);
        }
    }

    @Override
    public void onEnabled(Context context) {
        if(context != null) {
            Util.scheduleUpdate(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        if(context != null) {
            Util.clearUpdate(context);
        }
    }

    protected void updateWidget(Context context, AppWidgetManager widgetManager, Weather weather) {

        if(context != null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            ComponentName watchWidget = new ComponentName(context, WidgetNormal.class);
            if(weather != null) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String tempUnit = prefs.getString("units","c");

                WidgetNormal.weather = weather;
                views.setImageViewBitmap(R.id.mainWeather, Widget.buildUpdate(context,
                        Global.getWeatherIcon(context, weather.condition.code)));
                views.setTextViewText(R.id.tempText, weather.condition.description);
                views.setTextViewText(R.id.temp,
                        weather.condition.temp + "°" + tempUnit.toUpperCase());
                views.setTextViewText(R.id.city, weather.location.getCityName().toUpperCase());
                // Calls setTimeZone(String) on the R.id.Time view through RemoteViews, so that
                // view's class must expose that method as remotable, or the views fail to apply.
                views.setString(R.id.Time, "setTimeZone",
                        weather.getTimezone());
            } else {
                views.setImageViewBitmap(R.id.mainWeather,Widget.buildUpdate(context,
                        context.getString(R.string.not_available)));
                // On failure, only the city text shows ERROR, while the other texts fall back to
                // the layout's defaults.
                views.setTextViewText(R.id.city,"ERROR");
            }
            widgetManager.updateAppWidget(watchWidget, views);
        }
    }
}
