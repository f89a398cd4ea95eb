/*
 * Shows the stored weather for one location, identified by the woeid string passed in through the
 * fragment arguments. onCreateView inflates the layout, binds the text views, loads the icon font
 * into them and then starts a background task. That task reads the first matching Weather record
 * and posts a UI update to the main thread. The update fills the views through setTextData, or
 * through setTextDataNull when the data is incomplete. The views and the activity are shared
 * fields, so they must be set before the task runs; if no record matches, the views are left
 * untouched.
 */
package com.e7.easyweather;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.RequestQueue;
import com.e7.easyweather.classes.City;
import com.e7.easyweather.classes.Weather;
import com.e7.easyweather.global.Global;
import com.e7.easyweather.global.RequestWeatherManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Weather fragment
 */

public class MainFragment extends Fragment {

    //layout variables
    private ViewGroup rootView;
    private LinearLayout weatherData;
    /**
     * Bound once in formatTextViews; setTextData and setTextDataNull both write every one of these
     * except the day label, which only setTextData sets.
     */
    private TextView txtMainWeather, txtMainWeatherDay, txtMainWeatherTemp,
            txtMainWeatherTempMin, txtMainWeatherHumidity,
            txtMainWeatherPressure, txtMainWeatherWind;
    /**
     * The four forecast slots, filled in order from forecast indices 1 to 4 by setTextData; the
     * icon views among them get the weather icon font.
     */
    private TextView txtMainWeatherTodayTemp, txtMainWeatherTomorrowTemp,
            txtMainWeatherNextTemp, txtMainWeatherNext2Temp,
            txtMainWeatherTodayName, txtMainWeatherTomorrowName,
            txtMainWeatherNextName, txtMainWeatherNext2Name,
            txtMainWeatherToday, txtMainWeatherTomorrow, txtMainWeatherNext,
            txtMainWeatherNext2;

    private SweetAlertDialog dialog;

    /**
     * Assigned on the worker thread each time refreshData runs.
     */
    private SharedPreferences prefs;
    /**
     * Cached in onCreateView and used for the preferences, font assets, icon lookups and for
     * posting work back to the UI thread.
     */
    private FragmentActivity activity;

    //Request Queue for Volley + Weather Object
    private RequestQueue requestQueue;
    /**
     * Holds the first Weather row whose woeid matches, as set by the last refreshData run.
     */
    private Weather myWeather;

    //Variables needed
    private String celsius, fahrenheit;
    /**
     * Read from the arguments in onCreateView; it is the query key for both the Weather and the
     * City lookups.
     */
    private String woeid;


    /**
     * Returns a new instance of this fragment for the given location.
     *
     * @param woeid
     */
    public static MainFragment newInstance(String woeid) {
        // Passing the woeid through the arguments bundle rather than a constructor lets the
        // framework hand it back when it recreates the fragment.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString("woeid", woeid);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The order here matters: activity is set before formatTextViews reads font assets from it.
     * The views are bound before the task starts, because the task's posted Runnables write to
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Put content into the root view
        rootView = (ViewGroup) inflater.inflate(R.layout.new_weather_main,
                container, false);

        // Get the hosting activity
        activity = getActivity();

        // Calculate the units
        if (Global.dataURL == "YAHOO" || Global.dataURL == "OPEN") {
            celsius = "c";
            fahrenheit = "f";
        } else {
            celsius = "c";
            fahrenheit = "f";
        }

        // The app-wide Request Queue for Volley
        requestQueue = RequestWeatherManager.getInstance(activity).getRequestQueue();

        // Get fragment arguments
        woeid = getArguments().getString("woeid");

        // Must come before the task starts, otherwise the UI callbacks could reach text view
        // fields that are still null.
        formatTextViews();
        // The view is returned before the lookup finishes, so the layout's own text shows until
        // the posted update runs.
        new Connecting().execute();

        return rootView;
    }

    //start update async
    private class Connecting extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs the database lookup off the main thread; there is no result to pass on, so it
         * returns null.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Refresh Weather
            refreshData();
            return null;
        }

    }
    //end update async

    private void refreshData() {
        // Check for preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Falls back to the celsius value when no "units" preference is stored.
        String units = prefs.getString("units", celsius);

        // Only the first match is used, even if several stored rows share this woeid.
        List<Weather> weather = Weather.find(Weather.class, "woeid = ?", woeid);
        // With no matching row, neither setTextData nor setTextDataNull runs, so the views keep
        // whatever they showed before.
        if (weather.size() > 0) {
            myWeather = weather.get(0);

            // A record without a condition code is treated as having no usable data and gets
            // placeholders instead.
            if (myWeather != null && myWeather.condition.code != null) {

                // The anonymous Runnable can only capture a final local, so the field is copied
                // here before posting.
                final  Weather weather1 = myWeather;

                // Views may only be changed on the UI thread, so rendering is posted there instead
                // of running on the worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fall back to the stored city when the weather has no location
                        if (weather1.getLocation() == null) {
                            // This second query runs on the UI thread, inside the posted Runnable.
                            List<City> city = City.find(City.class, "woeid = ?", woeid);
                            if (city.size() > 0) {
                                // Attaches the stored city to the in-memory weather object only,
                                // so setTextData sees a location.
                                weather1.location = city.get(0);
                                setTextData(weather1);
                            } else {
                                // Without a matching city, placeholders are shown even though
                                // weather data exists.
                                setTextDataNull();
                            }
                        } else {
                            setTextData(weather1);
                        }
                    }
                });

            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTextDataNull();
                    }
                });
            }

        }

    }

    /**
     * Expects at least five forecasts. Index 0 supplies only the minimum shown beside the current
     * temperature, and indices 1 to 4 fill the four forecast slots in order. The wind direction
     * must be a numeric string for toCompassPoint.
     */
    private void setTextData(Weather weather) {

        // Set the data on the ui
        // DATE AND TIME
        setDay(weather.getTimezone());

        // TEMP
        txtMainWeatherTemp.setText(weather.condition.temp + "°");

        // TEMP MIN
        txtMainWeatherTempMin.setText("/" + weather.getForecasts().get(0).tempMin + "°");

        // MAIN WEATHER ICON
        txtMainWeather.setText(Global.getWeatherIcon(activity, weather.condition.code));

        // TODAY TEMP
        txtMainWeatherTodayTemp.setText(weather.getForecasts().get(1).tempMax + "°/" + weather.getForecasts().get(1).tempMin + "°");

        // TODAY DAY
        txtMainWeatherTodayName.setText(weather.getForecasts().get(1).day.toUpperCase());

        // TODAY ICON
        txtMainWeatherToday.setText(Global.getWeatherIcon(activity, weather.getForecasts().get(1).code));

        // TOMORROW TEMP
        txtMainWeatherTomorrowTemp.setText(weather.getForecasts().get(2).tempMax + "°/" + weather.getForecasts().get(2).tempMin + "°");

        // TOMORROW DAY
        txtMainWeatherTomorrowName.setText(weather.getForecasts().get(2).day.toUpperCase());

        // TOMORROW ICON
        txtMainWeatherTomorrow.setText(Global.getWeatherIcon(activity, weather.getForecasts().get(2).code));

        // DAY +2 TEMP
        txtMainWeatherNextTemp.setText(weather.getForecasts().get(3).tempMax + "°/" + weather.getForecasts().get(3).tempMin + "°");
        // DAY +2 DAY
        txtMainWeatherNextName.setText(weather.getForecasts().get(3).day.toUpperCase());
        // DAY +2 ICON
        txtMainWeatherNext.setText(Global.getWeatherIcon(activity, weather.getForecasts().get(3).code));

        // DAY +3 TEMP
        txtMainWeatherNext2Temp.setText(weather.getForecasts().get(4).tempMax + "°/" + weather.getForecasts().get(4).tempMin + "°");
        // DAY +3 DAY
        txtMainWeatherNext2Name.setText(weather.getForecasts().get(4).day.toUpperCase());
        // DAY +3 ICON
        txtMainWeatherNext2.setText(Global.getWeatherIcon(activity, weather.getForecasts().get(4).code));

        // HUMIDITY
        txtMainWeatherHumidity.setText(weather.atmosphere.humidity + " %");

        // WIND DIRECTION AND SPEED
        txtMainWeatherWind.setText(weather.wind.speed + " " + weather.units.speed + " - " + toCompassPoint(weather.wind.direction));

        // PRESSURE
        txtMainWeatherPressure.setText(weather.atmosphere.pressure + " " + weather.units.pressure);

    }

    // Converts a wind direction in degrees to a compass point
    private String toCompassPoint(String deg) {

        // Double.parseDouble throws NumberFormatException on non-numeric text, and that exception
        // propagates out through setTextData; the modulo folds values such as 370 down to 10.
        double direction = Double.parseDouble(deg) % 360;

        // An array of the 8 directions
        String[] compassDirection = { "N", "NE", "E", "SE", "S", "SW", "W",
                "NW" };
        // Each of the eight points covers a 45-degree sector centred on it, so the boundaries fall
        // at 22.5, 67.5 and so on; Math.round sends 22.5 (0.5) up to NE.
        double directionAnchors = 45;
        // The modulo wraps index 8 back to N. For example, 350 gives 350/45 = 7.78, which rounds
        // to 8 and wraps to 0 ("N"), while 100 gives 2.22, which rounds to 2 ("E").
        int rounded = (int) Math.round(direction / directionAnchors)
                % compassDirection.length;

        return compassDirection[rounded];

    }

    /**
     * Resets every value view that setTextData fills, apart from the day label. The wind and
     * pressure placeholders use fixed "mph" and "in" units rather than the record's units.
     */
    private void setTextDataNull() {
        // Set placeholders on the ui

        // TEMP
        txtMainWeatherTemp.setText("--°");

        // TEMP MIN
        txtMainWeatherTempMin.setText("/--°");

        // MAIN WEATHER ICON
        txtMainWeather.setText(R.string.not_available);

        // TODAY TEMP
        txtMainWeatherTodayTemp.setText("--°/--°");

        // TODAY DAY
        txtMainWeatherTodayName.setText("---");

        // TODAY ICON
        txtMainWeatherToday.setText(R.string.not_available);

        // TOMORROW TEMP
        txtMainWeatherTomorrowTemp.setText("--°/--°");

        // TOMORROW DAY
        txtMainWeatherTomorrowName.setText("---");

        // TOMORROW ICON
        txtMainWeatherTomorrow.setText(R.string.not_available);

        // DAY +2 TEMP
        txtMainWeatherNextTemp.setText("--°/--°");
        // DAY +2 DAY
        txtMainWeatherNextName.setText("---");
        // DAY +2 ICON
        txtMainWeatherNext.setText(R.string.not_available);

        // DAY +3 TEMP
        txtMainWeatherNext2Temp.setText("--°/--°");
        // DAY +3 DAY
        txtMainWeatherNext2Name.setText("---");
        // DAY +3 ICON
        txtMainWeatherNext2.setText(R.string.not_available);

        // HUMIDITY
        txtMainWeatherHumidity.setText("-- %");

        // WIND DIRECTION AND SPEED
        txtMainWeatherWind.setText("-- mph");

        // PRESSURE
        txtMainWeatherPressure.setText("-- in");
    }

    /**
     * Formats the current instant in the location's zone, giving text such as "Monday, Jan 05";
     * TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
     */
    private void setDay(String timezone) {
        // Set the Day of the week
        Calendar C = Calendar.getInstance();
        // Locale.US keeps the day and month names in English whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        // Only the instant is taken from the Calendar; the displayed zone comes from the
        // formatter.
        String currentLocalTime = sdf.format(C.getTime());

        txtMainWeatherDay.setText(currentLocalTime);
    }

    /**
     * Requires rootView to be inflated and activity to be set; it must run before any setTextData
     * or setTextDataNull call.
     */
    private void formatTextViews() {
        // LAYOUTS
        weatherData = rootView.findViewById(R.id.layoutData);

        // WEATHER ICONS
        txtMainWeather = rootView.findViewById(R.id.mainWeather);
        // These three icon views are only given the font and are not kept as fields, since nothing
        // later changes their text.
        TextView txtMainWeatherHumidityIcon = rootView.findViewById(R.id.humidityIcon);
        TextView txtMainWeatherPressureIcon = rootView.findViewById(R.id.pressureIcon);
        TextView txtMainWeatherWindIcon = rootView.findViewById(R.id.windIcon);
        txtMainWeatherToday = rootView.findViewById(R.id.mainWeatherToday);
        txtMainWeatherTomorrow = rootView.findViewById(R.id.mainWeatherTomorrow);

        txtMainWeatherNext = rootView.findViewById(R.id.mainWeatherNext);
        txtMainWeatherNext2 = rootView.findViewById(R.id.mainWeatherNext2);

        // WEATHER ICONS FONT
        Typeface weatherFont = Typeface.createFromAsset(activity.getAssets(),
                "fonts/weathericons.ttf");
        txtMainWeather.setTypeface(weatherFont);
        txtMainWeatherHumidityIcon.setTypeface(weatherFont);
        txtMainWeatherPressureIcon.setTypeface(weatherFont);
        txtMainWeatherWindIcon.setTypeface(weatherFont);

        txtMainWeatherToday.setTypeface(weatherFont);
        txtMainWeatherTomorrow.setTypeface(weatherFont);

        txtMainWeatherNext.setTypeface(weatherFont);
        txtMainWeatherNext2.setTypeface(weatherFont);

        // TEXT VIEWS TOP
        txtMainWeatherDay = rootView.findViewById(R.id.mainWeatherDay);
        txtMainWeatherTemp = rootView.findViewById(R.id.mainWeatherTemp);
        txtMainWeatherTempMin = rootView.findViewById(R.id.mainWeatherTempMin);
        txtMainWeatherHumidity = rootView.findViewById(R.id.mainWeatherHumidity);
        txtMainWeatherPressure = rootView.findViewById(R.id.mainWeatherPressure);
        txtMainWeatherWind = rootView.findViewById(R.id.mainWeatherWind);

        // TEXT VIEWS FORECAST
        txtMainWeatherTodayTemp = rootView.findViewById(R.id.mainWeatherTodayTemp);
        txtMainWeatherTomorrowTemp = rootView.findViewById(R.id.mainWeatherTomorrowTemp);
        txtMainWeatherNextTemp = rootView.findViewById(R.id.mainWeatherNextTemp);
        txtMainWeatherNext2Temp = rootView.findViewById(R.id.mainWeatherNext2Temp);

        // TEXT VIEWS DAY OF FORECAST
        txtMainWeatherTodayName = rootView.findViewById(R.id.mainWeatherTodayName);
        txtMainWeatherTomorrowName = rootView.findViewById(R.id.mainWeatherTomorrowDay);
        txtMainWeatherNextName = rootView.findViewById(R.id.mainWeatherNextDay);
        txtMainWeatherNext2Name = rootView.findViewById(R.id.mainWeatherNext2Day);
    }
}
