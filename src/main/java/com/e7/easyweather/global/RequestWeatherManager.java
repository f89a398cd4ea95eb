/*
 * Keeps one Volley request queue for the process. It is built on the first getInstance call from
 * the application context, so the queue outlives any activity that asked for it.
 */
package com.e7.easyweather.global;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app-wide request queue for weather and search requests.
 */
public class RequestWeatherManager {
    private static RequestWeatherManager instance;
    private final RequestQueue requestQueue;

    private RequestWeatherManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestWeatherManager getInstance(Context context) {
        // Later calls ignore the context they pass. Because the method is synchronized, two first
        // calls can't build two queues.
        if (instance == null) instance = new RequestWeatherManager(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
