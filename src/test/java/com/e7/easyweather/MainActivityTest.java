/*
 * Drives MainActivity through its screen: the tutorial, saved cities' weather, paging, adding,
 * removing and selecting cities, units, share, about and the quarter-hour refresh. Each test sets
 * preferences and saved cities through AppTestBase and taps menu buttons by icon. It then reads
 * texts, preferences and stored records. The expected numbers are the server's answers: 12° and
 * 54° for 44418 in °C and °F, and 17° for 615702.
 */
package com.e7.easyweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.e7.easyweather.classes.City;
import com.e7.easyweather.classes.Weather;
import com.e7.easyweather.ui.CustomBaseDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The default shared preferences, the same store that launchWith writes.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<ShowcaseView> showcases(MainActivity activity) {
        List<ShowcaseView> shown = all(activity.getWindow().getDecorView(), ShowcaseView.class);
        // Hidden ShowcaseViews may still be in the view tree, so only those showing are kept.
        shown.removeIf(showcase -> !showcase.isShowing());
        return shown;
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void confirm() {
        // The first Button in the latest dialog is taken as its confirm button.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(MainActivity activity, String name) {
        tap(activity, R.drawable.ico_menunew);
        tap(activity, R.drawable.ico_add);
        CustomBaseDialog dialog = (CustomBaseDialog) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(name);
        dialog.getButton().performClick();
        // The search is over once the latest dialog is no longer the add dialog, whether a result
        // list or a message replaced it.
        waitFor("the search", () -> !(ShadowDialog.getLatestDialog() instanceof CustomBaseDialog));
    }

    @Test
    public void firstLaunchShowsTheTutorialOnce() {
        MainActivity activity = launch();
        // The loading overlay shows right after launch and is gone after 600 ms of looper time.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avloadingIndicatorLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, activity.findViewById(R.id.avloadingIndicatorLayout).getVisibility());
        // The first launch clears the flag, so the tutorial is not shown again.
        assertFalse(prefs().getBoolean("first", true));
        List<ShowcaseView> step1 = showcases(activity);
        assertEquals(1, step1.size());
        // The toolbar's second child is the menu the first step points at. The showcase X must be
        // that view's horizontal centre in the window.
        View menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getChildAt(1);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        assertEquals(at[0] + menu.getWidth() / 2, step1.get(0).getShowcaseX());

        // Hiding step one brings up step two. Removing step one from the list leaves only the new
        // showcase.
        step1.get(0).hide();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShowcaseView> step2 = showcases(activity);
        step2.removeAll(step1);
        assertEquals(1, step2.size());
        View options = activity.findViewById(R.id.options);
        options.getLocationInWindow(at);
        assertEquals(at[0] + options.getWidth() / 2, step2.get(0).getShowcaseX());

        // The second launch shares the same preferences, so no showcase appears.
        MainActivity later = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(showcases(later).isEmpty());
    }

    @Test
    public void laterLaunchShowsEachSavedCitysWeather() {
        MainActivity activity = loaded("44418", "615702");
        // Only the default city's upper-case title carries the check mark, as the paging test
        // shows.
        assertEquals("CITY44418   ✓", title(activity));
        String page = page(activity);
        // The date uses Europe/London while the saved City says UTC, so the page's time zone comes
        // from the weather answer.
        String today = new SimpleDateFormat("EEEE, MMM dd", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("Europe/London"));
        }}.format(new Date());
        // Each value must be a whole line of texts(), so it has to fill its TextView or end it.
        for (String text : new String[]{today, "☁", "12°", "/7°", "☂", "11°/6°", "15°/9°", "81 %", "4 m/s - SW", "1012 mb"}) {
            assertTrue(text + " in " + page, page.contains(text + "\n"));
        }
        // Weather.save deletes older rows of the woeid, so one row per city remains.
        assertEquals(1, Weather.find(Weather.class, "woeid = ?", "615702").size());

        // After a rotation the thread count must not grow, so the request queue must not be built
        // again.
        long threads = requestThreads();
        controller.recreate();
        waitFor("the weather after a rotation", () -> page(controller.get()).contains("12°\n"));
        assertEquals(threads, requestThreads());
    }

    @Test
    public void storedWeatherWithoutConditionCodeShowsPlaceholders() {
        // With the server stopped, only the stored row can be shown.
        server.stop();
        // Every part is saved empty, so the condition code and all values are null.
        Weather weather = new Weather("44418", "UTC", new ArrayList<>());
        weather.condition = new Weather.Condition();
        weather.units = new Weather.Units();
        weather.atmosphere = new Weather.Atmosphere();
        weather.wind = new Weather.Wind();
        weather.save();
        MainActivity activity = launchWith("44418");
        waitFor("the placeholders", () -> page(activity).contains("--°"));
        // Each placeholder must be a whole line of texts().
        for (String text : new String[]{"/--°", "--°/--°", "---", "-- %", "-- mph", "-- in"}) {
            assertTrue(page(activity).contains(text + "\n"));
        }
    }

    @Test
    public void arrowsAndSwipesMoveBetweenCities() {
        MainActivity activity = loaded("44418", "615702");
        ViewPager pager = activity.findViewById(R.id.pager);
        View left = activity.findViewById(R.id.imageButtonLeft), right = activity.findViewById(R.id.imageButtonRight);
        // The indicator has one child per city.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.indicator)).getChildCount());
        // On the first page the left arrow is hidden; on the last page the right arrow is.
        assertEquals(View.GONE, left.getVisibility());
        right.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("CITY615702", title(activity));
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        assertTrue(page(activity).contains("17°"));
        // Setting the item directly acts as a swipe; the title and arrows must follow it just as
        // they follow the arrow buttons.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CITY44418   ✓", title(activity));
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void addCitySearchesPicksAndRefusesRepeats() {
        // No city is saved, so the first one added becomes the default.
        MainActivity activity = launchWith();
        search(activity, "london");
        ListView items = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The server answers "london" with three places, and the first one is picked.
        assertEquals(3, items.getCount());
        assertEquals("London, England, United Kingdom", items.getItemAtPosition(0));
        items.performItemClick(null, 0, 0);
        waitFor("the new page", () -> page(activity).contains("12°"));
        assertEquals("LONDON   ✓", title(activity));
        assertEquals("44418", prefs().getString("woeid", null));

        // A second search in another case picks the same woeid, so it is refused and one City
        // remains.
        search(activity, "London");
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("not added because exists."));
        assertEquals(1, City.listAll(City.class).size());

        search(activity, "Atlantis");
        assertTrue(dialogText().contains("No Results"));
        ShadowDialog.getLatestDialog().dismiss();
        // With the server stopped, the next search ends in a connection error, not in no results.
        server.stop();
        search(activity, "Paris");
        assertTrue(dialogText().contains("Connection error."));
    }

    @Test
    public void removeCityAfterConfirmation() throws InterruptedException {
        MainActivity activity = loaded("44418", "615702");
        tap(activity, R.drawable.ico_menunew);
        tap(activity, R.drawable.ico_bin);
        assertTrue(dialogText().contains("Are you sure?"));
        // Removes the shown default city, 44418. The default woeid is then cleared and 615702 is
        // shown.
        confirm();
        assertTrue(dialogText().contains("Deleted!"));
        assertEquals(1, City.listAll(City.class).size());
        assertNull(prefs().getString("woeid", null));
        assertEquals("CITY615702", title(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.imageButtonRight).getVisibility());
        waitFor("the remaining page", () -> page(activity).contains("17°"));

        tap(activity, R.drawable.ico_menunew);
        tap(activity, R.drawable.ico_bin);
        // AsyncTask work is collected instead of run, which shows the City is already gone before
        // the task's background part runs.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        confirm();
        assertTrue(City.listAll(City.class).isEmpty());
        // The overlay is laid out before the task's background part runs on its own thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The collected background part runs on its own thread. waitFor then idles the main looper
        // until the overlay closes.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        waitFor("the overlay to close", () -> activity.findViewById(R.id.avloadingIndicatorLayout).getVisibility() == View.GONE);
    }

    @Test
    public void selectSetsTheDefaultCity() {
        MainActivity activity = loaded("44418", "615702");
        // Moves to the second city, so select acts on 615702.
        activity.findViewById(R.id.imageButtonRight).performClick();
        tap(activity, R.drawable.ico_menunew);
        tap(activity, R.drawable.ico_select);
        assertEquals("615702", prefs().getString("woeid", null));
        // Selecting stores the city's time zone too, here the UTC that launchWith saved.
        assertEquals("UTC", prefs().getString("tz", null));
        assertEquals("CITY615702   ✓", title(activity));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("City615702, Place set as default."));
    }

    @Test
    public void unitsDialogStoresTheUnitAndFetchesAgain() {
        MainActivity activity = loaded("44418");
        tap(activity, R.drawable.ico_menu);
        tap(activity, R.drawable.ico_settings);
        CustomBaseDialog dialog = (CustomBaseDialog) ShadowDialog.getLatestDialog();
        // Celsius is checked when no unit has been stored.
        assertTrue(dialog.getRadioButtonC().isChecked());
        dialog.getRadioButtonF().setChecked(true);
        dialog.getButton().performClick();
        assertEquals("f", prefs().getString("units", null));
        // Choosing F fetches again: 12 °C shows as 54° and 4 m/s as 9 mph.
        waitFor("the weather in °F", () -> page(activity).contains("54°\n"));
        assertTrue(page(activity).contains("9 mph - SW"));
        List<Weather> stored = Weather.find(Weather.class, "woeid = ?", "44418");
        assertEquals(1, stored.size());
        // RequestWeather leaves the units empty, so ºF is filled in by the app before the one row
        // and its five forecasts are saved.
        assertEquals("ºF", stored.get(0).units.temperature);
        assertEquals(5, stored.get(0).getForecasts().size());

        // Closed with its animation, the same dialog shows its content when shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        dialog.show();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Select your degrees unit:"));
    }

    @Test
    public void shareSendsTheDefaultCitysWeatherOrTellsWhyNot() {
        MainActivity activity = loaded("44418");
        tap(activity, R.drawable.ico_menu);
        tap(activity, R.drawable.ico_share);
        // Share opens a chooser whose inner intent carries the text built by Weather.toString,
        // starting with the app name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Weather in City44418, Place: Cloudy, 12 ºC. Humidity: 81 %. Wind: 4 m/s. Pressure: 1012 mb.",
                share.getStringExtra(Intent.EXTRA_TEXT));

        MainActivity none = launchWith();
        tap(none, R.drawable.ico_menu);
        tap(none, R.drawable.ico_share);
        // With no default city nothing is started, and a dialog gives the reason.
        assertNull(shadowOf(none).getNextStartedActivity());
        assertTrue(dialogText().contains("Select a city to share the weather."));
    }

    @Test
    public void aboutListsTheLibraries() {
        MainActivity activity = launchWith();
        // With no cities nothing is fetched and the loading overlay closes at once.
        waitFor("the overlay to close", () -> activity.findViewById(R.id.avloadingIndicatorLayout).getVisibility() == View.GONE);
        tap(activity, R.drawable.ico_menu);
        tap(activity, R.drawable.ico_info);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about activity is built by hand, since Robolectric records started activities but
        // doesn't launch them.
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, about).setup().get();
        RecyclerView list = first(libs.getWindow().getDecorView(), RecyclerView.class);
        // The library list fills in later, so the test waits for more than five entries.
        waitFor("the libraries", () -> list.getAdapter().getItemCount() > 5);
        assertEquals("About Weather", libs.getSupportActionBar().getTitle());
    }

    @Test
    public void everyQuarterHourFetchesAllCitiesAgain() throws InterruptedException {
        MainActivity activity = loaded("44418");
        // Only the preference changes, so °F on the page shows that the scheduled refresh fetched
        // again.
        prefs().edit().putString("units", "f").apply();
        // Real sleeps give Volley's threads time to work; looper time alone doesn't move them.
        Thread.sleep(200);
        // Fifteen minutes of looper time bring the scheduled refresh due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the refreshed weather", () -> page(activity).contains("54°\n"));

        // Paused, the activity fetches nothing; resumed, it fetches again 15 minutes later.
        prefs().edit().putString("units", "c").apply();
        // While paused across the next 15 minutes the page must stay in °F.
        controller.pause().resume();
        Thread.sleep(200);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Gives any request time to answer before the page is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity).contains("54°\n"));
        // After resuming, the next quarter hour fetches again and °C returns.
        controller.resume();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        waitFor("the weather in °C", () -> page(activity).contains("12°\n"));
    }
}
