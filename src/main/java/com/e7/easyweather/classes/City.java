/*
 * A saved place, stored as a Sugar record with its woeid, name, country and time zone. The woeid
 * is the key by which Weather and the tests find a City, and toString gives the place text used in
 * shared weather.
 */
package com.e7.easyweather.classes;

import com.orm.SugarRecord;

/**
 * A saved place of the weather service: its woeid, name, country and time zone.
 */
public class City extends SugarRecord {
    private String woeid;
    private String cityName;
    private String country;
    private String timezone;

    public City() {
    }

    public City(String woeid, String cityName, String country, String timezone) {
        this.woeid = woeid;
        this.cityName = cityName;
        this.country = country;
        this.timezone = timezone;
    }

    public String getWoeid() {
        return woeid;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, so a City from the empty constructor gives "null,
        // null".
        return cityName + ", " + country;
    }
}
