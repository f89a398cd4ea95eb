/*
 * Shared setup for Robolectric tests of MainActivity. Before each test a WeatherServer is started
 * on the port of Global.dataURL. Helpers launch the activity with preset preferences and saved
 * cities, wait for asynchronous results, and read the screen back as text. Volley answers on real
 * threads, so waitFor alternates idling the paused main looper with short real sleeps. Tests find
 * menu buttons by their icon resource.
 */
package com.e7.easyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;
import com.e7.easyweather.classes.City;
import com.e7.easyweather.global.Global;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/**
 * Runs the app as Android would, with the stand-in weather server from stubs/ on the address that
 * the app's setting names.
 */
public abstract class AppTestBase {
    /**
     * A new server is made before each test and stopped after it, so a test may stop it early to
     * make later requests fail.
     */
    protected WeatherServer server;
    /** The activity that launch() started last. */
    protected static ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // The port comes from the app's own dataURL so the app's requests reach this server.
        // places.csv is passed as the server's place data.
        server = new WeatherServer(URI.create(Global.dataURL).getPort(), Path.of("stubs/server/places.csv"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity from the manifest's launcher intent. */
    protected static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.e7.easyweather");
        // Fails early if the manifest's launcher activity is not MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create, start, resume and makes the activity visible, so its views are laid
        // out on return.
        return controller.setup().get();
    }

    /** A later launch: the tutorial has been seen and these cities are saved, the first the default. */
    protected static MainActivity launchWith(String... woeids) {
        // first=false skips the tutorial. With no woeids the default woeid is the empty string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first", false).putString("woeid", woeids.length > 0 ? woeids[0] : "").apply();
        // Each city is named City plus its woeid, with country Place; 44418 gives "City44418,
        // Place" in shared text.
        for (String woeid : woeids) new City(woeid, "City" + woeid, "Place", "UTC").save();
        return launch();
    }

    protected static MainActivity loaded(String... woeids) {
        MainActivity activity = launchWith(woeids);
        // "--°" also holds a degree sign, so the page counts as loaded only when a degree sign
        // shows and no placeholder does.
        waitFor("the weather", () -> page(activity).contains("°") && !page(activity).contains("--°"));
        return activity;
    }

    protected static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.mainWeatherText)).getText().toString();
    }

    /** The texts of the page that the pager shows. */
    protected static String page(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // With no cities there is no page to ask for, so the text is empty.
        if (pager.getAdapter().getCount() == 0) return "";
        // Asks the adapter for the fragment at the current position to read its views. A fragment
        // that has no view yet gives empty text.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shown.getView() == null ? "" : texts(shown.getView());
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds of real time, not looper time: idle() only runs tasks already due, while
        // Volley's threads need real time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs what has been posted to the paused main looper, such as delivered responses,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The texts of all shown TextViews under root, one a line. */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Views that aren't visible, and everything under them, are left out.
        if (root.getVisibility() != View.VISIBLE) return "";
        // Each text ends in a newline, so "12°\n" matches a view ending in 12° but not one showing
        // 12°/7°.
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** All views of the given type under root. */
    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root counts when it matches, and children follow in order, depth first, so first()
        // gives the first match in that order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    protected static <T extends View> T first(View root, Class<T> type) {
        // Throws IndexOutOfBoundsException when no view of the type exists.
        return all(root, type).get(0);
    }

    /** The live Volley network threads: each new request queue starts four, and they never end. */
    protected static long requestThreads() {
        // Tests compare this count before and after an action to see whether another request queue
        // was created.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Taps the floating menu button or menu item that shows the given icon. */
    protected static void tap(Activity activity, int icon) {
        // Each menu button is a FrameLayout whose first child is its icon ImageView. The
        // drawable's shadow records the resource it was loaded from, which is compared with icon.
        for (FrameLayout button : all(activity.getWindow().getDecorView(), FrameLayout.class)) {
            if ((button instanceof FloatingActionButton || button instanceof SubActionButton)
                    && shadowOf(((ImageView) button.getChildAt(0)).getDrawable()).getCreatedFromResId() == icon) {
                button.performClick();
                // Runs what the click posted before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no button with that icon was found.
        fail("No button with icon " + icon);
    }
}
