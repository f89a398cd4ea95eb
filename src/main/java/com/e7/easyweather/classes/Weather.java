package com.e7.easyweather.classes;

import android.content.Context;

import com.e7.easyweather.R;
import com.orm.SugarRecord;
import com.orm.SugarTransactionHelper;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * One city's weather, stored by its woeid. The parts are records of their own, and the forecasts
 * carry the woeid too. Saving replaces the weather stored before for the woeid, so each city keeps
 * one current row.
 */
public class Weather extends SugarRecord {
    private String woeid;
    private String timezone;
    public Condition condition;
    public Units units;
    public Atmosphere atmosphere;
    public Wind wind;
    // Not stored: read back, it is null and readers fall back to the stored City of the woeid.
    @Ignore
    public City location;
    @Ignore
    private List<Forecast> forecasts;

    public static class Condition extends SugarRecord {
        public String code, temp, description;
    }

    public static class Units extends SugarRecord {
        public String pressure, speed, temperature;
    }

    public static class Atmosphere extends SugarRecord {
        public String humidity, pressure;
    }

    public static class Wind extends SugarRecord {
        // The direction is in degrees.
        public String speed, direction;
    }

    public static class Forecast extends SugarRecord {
        public String woeid, day, tempMax, tempMin, code;
    }

    public Weather() {
    }

    public Weather(String woeid, String timezone, List<Forecast> forecasts) {
        this.woeid = woeid;
        this.timezone = timezone;
        this.forecasts = forecasts;
    }

    public String getTimezone() {
        return timezone;
    }

    public City getLocation() {
        return location;
    }

    public List<Forecast> getForecasts() {
        if (forecasts == null) forecasts = find(Forecast.class, "woeid = ?", woeid);
        return forecasts;
    }

    /**
     * One transaction, so that a page reading meanwhile finds the old weather or the whole new one.
     */
    @Override
    public long save() {
        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                for (Weather old : find(Weather.class, "woeid = ?", woeid)) old.delete();
                condition.save();
                units.save();
                atmosphere.save();
                wind.save();
                Weather.super.save();
                for (Forecast forecast : forecasts) {
                    forecast.woeid = woeid;
                    forecast.save();
                }
            }
        });
        return getId();
    }

    @Override
    public boolean delete() {
        for (SugarRecord part : new SugarRecord[]{condition, units, atmosphere, wind}) {
            if (part != null) part.delete();
        }
        deleteAll(Forecast.class, "woeid = ?", woeid);
        return super.delete();
    }

    /**
     * The text that Share sends.
     */
    public String toString(Context context) {
        City city = location != null ? location : find(City.class, "woeid = ?", woeid).get(0);
        return context.getString(R.string.app_name) + " in " + city + ": " + condition.description + ", "
                + condition.temp + " " + units.temperature + ". Humidity: " + atmosphere.humidity
                + " %. Wind: " + wind.speed + " " + units.speed + ". Pressure: " + atmosphere.pressure
                + " " + units.pressure + ".";
    }
}
