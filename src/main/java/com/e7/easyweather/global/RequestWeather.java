/*
 * Parses the weather server's JSON answer on Volley's network thread into one Weather, with its
 * forecasts, location City, condition, atmosphere and wind, so the listener gets a ready object. A
 * failure to decode the body or a missing required key becomes a ParseError, which Volley passes
 * to the error listener instead.
 */
package com.e7.easyweather.global;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.e7.easyweather.classes.Weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests a city's weather from the weather server and turns the answer into a Weather, location
 * included. The unit labels are left to the caller.
 */
public class RequestWeather<T> extends JsonRequest<T> {

    public RequestWeather(int method, String url, String requestBody, Response.Listener<T> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * The result is always a Weather, so T has to be Weather or a supertype for the listener to
     * receive it.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset named in the Content-Type header, or UTF-8,
            // JsonRequest's PROTOCOL_CHARSET, when none is named.
            JSONObject json = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)));
            // The cache headers of the response decide how long Volley may serve this answer from
            // its cache.
            return Response.success((T) toWeather(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Every key but the condition code is read with a get method, so a missing one throws
     * JSONException and the whole answer fails. Numbers are kept as text: a high of 12 is stored
     * as "12".
     */
    private static Weather toWeather(JSONObject json) throws JSONException {
        JSONObject place = json.getJSONObject("location");
        List<Weather.Forecast> forecasts = new ArrayList<>();
        JSONArray days = json.getJSONArray("forecasts");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            Weather.Forecast forecast = new Weather.Forecast();
            forecast.day = day.getString("day");
            forecast.tempMax = day.getString("high");
            forecast.tempMin = day.getString("low");
            forecast.code = day.getString("code");
            forecasts.add(forecast);
        }
        // The woeid and time zone come from the same location object that becomes the City below.
        // The forecasts get this woeid only when Weather.save runs.
        Weather weather = new Weather(place.getString("woeid"), place.getString("timezone"), forecasts);
        weather.location = Global.toCity(place);
        JSONObject condition = json.getJSONObject("condition");
        weather.condition = new Weather.Condition();
        // Only the code is optional: without it the field is null instead of the parse failing.
        weather.condition.code = condition.optString("code", null);
        weather.condition.temp = condition.getString("temp");
        weather.condition.description = condition.getString("text");
        JSONObject atmosphere = json.getJSONObject("atmosphere");
        weather.atmosphere = new Weather.Atmosphere();
        weather.atmosphere.humidity = atmosphere.getString("humidity");
        weather.atmosphere.pressure = atmosphere.getString("pressure");
        JSONObject wind = json.getJSONObject("wind");
        weather.wind = new Weather.Wind();
        weather.wind.speed = wind.getString("speed");
        weather.wind.direction = wind.getString("direction");
        // No unit field is read from the JSON, so all three labels stay null here.
        weather.units = new Weather.Units();
        return weather;
    }
}
