/*
 * Robolectric tests of the three home-screen widget providers against the running weather server,
 * with London saved as the default city before each test. The Launcher shadow hands updates sent
 * for a whole provider to each of that provider's widgets, so the views from createWidget show
 * what the provider sends. Each test places a widget and waits until it shows fetched text. It
 * then checks the widget's other views, stops the server and sends a fresh update until the widget
 * shows ERROR. The alarm test also checks that placing a widget schedules a 15-minute refresh
 * aimed at its provider, and that disabling the provider cancels it.
 */
package com.e7.easyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

import com.e7.easyweather.classes.City;
import com.e7.easyweather.widget.Widget;
import com.e7.easyweather.widget.WidgetCircle;
import com.e7.easyweather.widget.WidgetForecast;
import com.e7.easyweather.widget.WidgetNormal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends AppTestBase {

    /** The launcher: what a provider sends for its component shows on all of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Passes an update sent for a whole component on to the id-based update, using the ids
         * registered for that provider, so every placed widget of it gets the RemoteViews.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The Robolectric application, used for the preferences, the provider's onReceive and the
     * alarm service alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void saveDefaultCity() {
        // The woeid saved here matches the City saved next, so any widget placed afterwards loads
        // London.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("woeid", "44418").apply();
        new City("44418", "London", "England, United Kingdom", "Europe/London").save();
        // Under the @Config above this shadow is a Launcher, whose createWidget and getViewFor the
        // tests use.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    /** Places a widget and waits until the view with the given id shows the given text. */
    private int place(Class<? extends Widget> type, int layout, int id, String shown) {
        int widget = widgets.createWidget(type, layout);
        // Polled rather than read at once, as the view shows the text only once the update's
        // request has been answered.
        waitFor(shown, () -> text(widgets.getViewFor(widget), id).equals(shown));
        return widget;
    }

    /** The launcher asks again with the server stopped, and the widget shows its error. */
    private void failsWithoutServer(int widget, int id) {
        // Stopping first makes the request of the next update fail.
        server.stop();
        // Sends the update the system would, with only this widget's id in EXTRA_APPWIDGET_IDS.
        widgets.getAppWidgetProviderFor(widget).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        waitFor("ERROR", () -> text(widgets.getViewFor(widget), id).equals("ERROR"));
    }

    private static String text(View view, int id) {
        // The cast throws if the id names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertIcon(View view, int id) {
        assertNotNull(((ImageView) view.findViewById(id)).getDrawable());
    }

    @Test
    public void normalShowsIconDescriptionTemperatureCityAndClock() {
        int widget = place(WidgetNormal.class, R.layout.widget, R.id.city, "LONDON");
        View view = widgets.getViewFor(widget);
        assertIcon(view, R.id.mainWeather);
        assertEquals("Cloudy", text(view, R.id.tempText));
        assertEquals("12°C", text(view, R.id.temp));
        // The clock follows the time zone saved with the City, not the device's.
        assertEquals("Europe/London", ((TextClock) view.findViewById(R.id.Time)).getTimeZone());
        failsWithoutServer(widget, R.id.city);
    }

    @Test
    public void circleShowsIconAndTemperature() {
        int widget = place(WidgetCircle.class, R.layout.widget_circle, R.id.mainWeatherTemp, "12°C");
        assertIcon(widgets.getViewFor(widget), R.id.mainWeather);
        failsWithoutServer(widget, R.id.mainWeatherTemp);
    }

    @Test
    public void forecastShowsFourDays() {
        int widget = place(WidgetForecast.class, R.layout.widget_forecast, R.id.mainWeatherTemp, "12°C");
        View view = widgets.getViewFor(widget);
        // First forecast day as high / low, here 11 and 6.
        assertEquals("11º / 6º", text(view, R.id.temp1text));
        assertEquals("12º / 7º", text(view, R.id.temp4text));
        // Only the length is checked, because the short weekday name such as "Mon" depends on
        // today's date.
        assertEquals(3, text(view, R.id.temp2day).length());
        assertIcon(view, R.id.mainWeather4);
        failsWithoutServer(widget, R.id.mainWeatherTemp);
    }

    @Test
    public void firstWidgetSchedulesTheRefreshAndTheLastCancelsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        int widget = place(WidgetCircle.class, R.layout.widget_circle, R.id.mainWeatherTemp, "12°C");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 15 × 60000 ms = 900000 ms, a refresh every quarter hour.
        assertEquals(15 * 60000, alarm.interval);
        // The alarm's PendingIntent must reach the WidgetCircle provider, not some other receiver.
        assertEquals(WidgetCircle.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Units change only after the alarm was set, so the refresh itself must re-read the
        // setting: 12 °C is 53.6 °F, shown rounded as 54°F.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("units", "f").apply();
        // The requestThreads count must be the same after the refresh, so the alarm-driven refresh
        // leaves no extra such threads behind.
        long threads = requestThreads();
        alarm.operation.send();
        waitFor("the refresh", () -> text(widgets.getViewFor(widget), R.id.mainWeatherTemp).equals("54°F"));
        assertEquals(threads, requestThreads());
        // ACTION_APPWIDGET_DISABLED is what the system sends when the provider's last widget is
        // removed, and it must leave no alarm scheduled.
        widgets.getAppWidgetProviderFor(widget).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
