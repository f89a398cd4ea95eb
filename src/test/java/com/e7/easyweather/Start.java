package com.e7.easyweather;

import android.preference.PreferenceManager;

import com.e7.easyweather.classes.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, here in Robolectric, on a later launch with London saved as the
 * default city, and prints the toolbar title and the shown page. The weather server must be
 * running (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first", false).putString("woeid", "44418").apply();
        new City("44418", "London", "England, United Kingdom", "Europe/London").save();
        MainActivity activity = AppTestBase.launch();
        AppTestBase.waitFor("the weather", () -> AppTestBase.page(activity).contains("°"));
        System.out.println(AppTestBase.title(activity) + "\n" + AppTestBase.page(activity));
    }
}
