package com.e7.easyweather.global;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.e7.easyweather.R;
import com.e7.easyweather.classes.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class Global {

    /**
     * Address of the weather server, from the setting in server.properties.
     */
    public static final String dataURL = ResourceBundle.getBundle("com.e7.easyweather.global.server").getString("dataURL");

    private static final String PUBLISHER = "Example+Company";

    /**
     * The glyph of weathericons.ttf for each condition code of the weather service, 0 to 47.
     */
    private static final String ICONS = "⚡⚡⚡⚡⚡☔☔☔☔☂☔☂☂❄❄❄❄☔☔≈≈≈≈⚑⚑❄☁☁☁☁☁☾☀☾☀☔☀⚡⚡⚡☂❄❄❄☁⚡❄⚡";

    public interface CityClientListener {
        void onCityResponse(List<City> cityList);

        void onCityErrorResponse();
    }

    public static String makeWeatherURL(City city, String unit) {
        return dataURL + "weather?w=" + city.getWoeid() + "&u=" + unit;
    }

    /**
     * Searches the weather server's places by name. An answer that can't be read counts as an
     * error.
     */
    public static void getCityList(String name, RequestQueue requestQueue, final CityClientListener listener) {
        requestQueue.add(new JsonArrayRequest(dataURL + "search?q=" + Uri.encode(name),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<City> cities = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                cities.add(toCity(response.getJSONObject(i)));
                            }
                        } catch (JSONException e) {
                            listener.onCityErrorResponse();
                            return;
                        }
                        listener.onCityResponse(cities);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onCityErrorResponse();
                    }
                }));
    }

    /**
     * A place as the weather server describes it, in a search result or a weather's location.
     */
    static City toCity(JSONObject place) throws JSONException {
        return new City(place.getString("woeid"), place.getString("name"), place.getString("country"),
                place.getString("timezone"));
    }

    public static String getWeatherIcon(Context context, String code) {
        try {
            return String.valueOf(ICONS.charAt(Integer.parseInt(code)));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return context.getString(R.string.not_available);
        }
    }

    /**
     * The app's store page and the publisher's page, each as a market: link and its web fallback.
     */
    public static String[] getStoreURL(Context context) {
        String app = context.getPackageName();
        return new String[]{"market://details?id=" + app, "https://play.google.com/store/apps/details?id=" + app,
                "market://search?q=pub:" + PUBLISHER, "https://play.google.com/store/apps/developer?id=" + PUBLISHER};
    }
}
