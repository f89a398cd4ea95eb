/*
 * Forecast widget: its alarm follows the first and last instance, as in the other widgets. Each
 * update draws the current condition and temperature plus four forecast cells. Each cell shows the
 * day name in capitals, a glyph for its code, and the max and min temperatures, read from forecast
 * entries 1 to 4 of the Weather.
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

public class WidgetForecast extends Widget {

    @Override
    public void onEnabled(Context context) {
        Util.scheduleUpdateForecast(context);
    }

    @Override
    public void onDisabled(Context context) {
        Util.clearUpdateForecast(context);
    }

    protected void updateWidget(Context context, AppWidgetManager widgetManager, Weather weather) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);

        ComponentName watchWidget = new ComponentName(context, WidgetForecast.class);
        if (weather != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String tempUnit = prefs.getString("units", "c");
            views.setImageViewBitmap(R.id.mainWeather, Widget
                    .buildUpdate(context, Global.getWeatherIcon(context, weather.condition.code)));
            // Units are read again from the same preference key that get_data used, so 18 with "f"
            // shows 18°F.
            views.setTextViewText(R.id.mainWeatherTemp,
                    weather.condition.temp + "°" + tempUnit.toUpperCase());
            // Only entries 1 to 4 are read, so the forecasts must hold at least five entries;
            // entry 0 is never shown.
            views.setTextViewText(R.id.temp1day,
                    weather.getForecasts().get(1).day.toUpperCase());
            views.setTextViewText(R.id.temp2day,
                    weather.getForecasts().get(2).day.toUpperCase());
            views.setTextViewText(R.id.temp3day,
                    weather.getForecasts().get(3).day.toUpperCase());
            views.setTextViewText(R.id.temp4day,
                    weather.getForecasts().get(4).day.toUpperCase());
            // Each forecast code goes through the same glyph lookup and shadowed bitmap as the
            // main icon, so one update builds five such bitmaps.
            views.setImageViewBitmap(R.id.mainWeather1, Widget.buildUpdate(context, Global
                    .getWeatherIcon(context, weather.getForecasts().get(1).code)));
            views.setImageViewBitmap(R.id.mainWeather2, Widget.buildUpdate(context,
                    Global.getWeatherIcon(context, weather.getForecasts().get(2).code)));
            views.setImageViewBitmap(R.id.mainWeather3, Widget.buildUpdate(context, Global
                    .getWeatherIcon(context, weather.getForecasts().get(3).code)));
            views.setImageViewBitmap(R.id.mainWeather4, Widget.buildUpdate(context, Global
                    .getWeatherIcon(context, weather.getForecasts().get(4).code)));

            // With tempMax 25 and tempMin 14, the cell reads 25º / 14º.
            views.setTextViewText(R.id.temp1text,
                    weather.getForecasts().get(1).tempMax + "º / "
                    + weather.getForecasts().get(1).tempMin + "º");
            views.setTextViewText(R.id.temp2text,
                    weather.getForecasts().get(2).tempMax + "º / "
                            + weather.getForecasts().get(2).tempMin + "º");
            views.setTextViewText(R.id.temp3text,
                    weather.getForecasts().get(3).tempMax + "º / "
                            + weather.getForecasts().get(3).tempMin + "º");
            views.setTextViewText(R.id.temp4text,
                    weather.getForecasts().get(4).tempMax + "º / "
                            + weather.getForecasts().get(4).tempMin + "º");

        } else {
            // On failure, only the main icon and temperature are set. updateAppWidget replaces the
            // whole view set, so the day cells show whatever the layout defines.
            views.setImageViewBitmap(R.id.mainWeather, Widget
                    .buildUpdate(context, context.getString(R.string.not_available)));
            views.setTextViewText(R.id.mainWeatherTemp,
                    "ERROR");
        }
        widgetManager.updateAppWidget(watchWidget, views);

    }
}
