/*
 * Base provider for the home-screen weather widgets: it fetches the current weather for the saved
 * city and hands the result to a subclass to draw. The system update callback and the
 * ACTION_update alarm broadcast both lead to get_data. That method reads the saved woeid and
 * units, looks up the City row and queues a weather request. A success with a condition code
 * passes the Weather to updateWidget, while an error or a missing code passes null. buildUpdate
 * and imgshadow turn a font glyph into a shadowed bitmap that subclasses place in their
 * RemoteViews.
 */
package com.e7.easyweather.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.e7.easyweather.classes.City;
import com.e7.easyweather.classes.Weather;
import com.e7.easyweather.global.Global;
import com.e7.easyweather.global.RequestWeather;
import com.e7.easyweather.global.RequestWeatherManager;

import java.util.List;

public abstract class Widget extends AppWidgetProvider {
    public static final String ACTION_update = "force_update";
    private RequestQueue requestQueue;
    private SharedPreferences prefs;
    private String woeid;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        get_data(context, appWidgetManager);
    }

    public void get_data(final Context context, final AppWidgetManager appWidgetManager) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        requestQueue = RequestWeatherManager.getInstance(context).getRequestQueue();
        // With no saved woeid, or no City row for it, nothing is queued and the widget keeps its
        // last contents.
        woeid = prefs.getString("woeid", null);

        if (woeid != null) {
            List<City> city = City.find(City.class, "woeid = ?", woeid);
            if (city.size() > 0) {
                final String tempUnits = prefs.getString("units", "c");
                RequestWeatherManager.getInstance(context).addToRequestQueue(new RequestWeather<>(
                        Request.Method.GET, Global.makeWeatherURL(city.get(0), tempUnits), null,
                        new Response.Listener<Weather>() {

                            @Override
                            public void onResponse(Weather response) {
                                // A response without a condition code is treated like a failed
                                // request, so subclasses only handle either a Weather with a code
                                // or null.
                                if (response.condition.code != null) {
                                    updateWidget(context, appWidgetManager, response);
                                } else {
                                    updateWidget(context, appWidgetManager, null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateWidget(context, appWidgetManager, null);
                            }
                        }));
            }
        }

    }

    protected abstract void updateWidget(Context context, AppWidgetManager widgetManager,
                                         Weather weather);

    public static Bitmap buildUpdate(Context context, String text) {

        //Define canvas and background image
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint text_p = new Paint();


        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/weathericons.ttf");
        text_p.setAntiAlias(true);
        text_p.setSubpixelText(true);
        text_p.setTypeface(tf);
        text_p.setStyle(Paint.Style.FILL);
        text_p.setColor(Color.WHITE);
        text_p.setTextSize(130f);
        text_p.setTextAlign(Paint.Align.CENTER);

        // The glyph is centred at x 100 with its baseline at y 140 in the 200 by 200 bitmap, at
        // size 130 in the asset icon font.
        canvas.drawText(text, 100, 140, text_p);

        return imgshadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 2, 2, 2);

    }

    private static Bitmap imgshadow(Bitmap src, int canvasHeight, int canvasWidth,
                                    int shadowColor, int edgeSize, float dx, float dy) {
        // ALPHA_8 keeps only coverage; when it is drawn later, the paint's colour supplies the
        // shadow colour.
        Bitmap shadow = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ALPHA_8);

        Matrix m1 = new Matrix();
        // For the 200 by 200 input with dx and dy of 2, m1 fits it into 198 by 198, a scale of
        // 0.99 at origin 0,0, and m2 is the same shifted by 2,2, so the shadow stays inside the
        // canvas.
        m1.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
                new RectF(0, 0, canvasWidth - dx, canvasHeight - dy), Matrix.ScaleToFit.CENTER);
        Matrix m2 = new Matrix(m1);
        m2.postTranslate(dx, dy);

        Canvas c = new Canvas(shadow);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawBitmap(src, m1, p);
        // SRC_OUT keeps the shifted copy only where the unshifted glyph left no coverage, so the
        // shadow is the edge that sticks out below and to the right.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        c.drawBitmap(src, m2, p);

        BlurMaskFilter blur = new BlurMaskFilter(edgeSize, BlurMaskFilter.Blur.NORMAL);
        p.reset();
        p.setAntiAlias(true);
        p.setColor(shadowColor);
        p.setMaskFilter(blur);
        p.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas df = new Canvas(ret);
        df.drawBitmap(shadow, 0, 0, p);
        // The blurred shadow goes down first, and the glyph is drawn over it with m1, the same
        // placement used to cut the shadow.
        df.drawBitmap(src, m1, null);

        shadow.recycle();
        return ret;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_update)) {

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            get_data(context, manager);

        }
        // super is still called so that the standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

}
