/*
 * Hosts the main weather screen: a ViewPager with one MainFragment per city saved in the Sugar ORM
 * database, two circular floating menus, a loading overlay and interstitial ads. onCreate loads
 * the saved cities into citiesList and NUM_CITIES. The pager adapter, the arrow buttons and the
 * menu actions all read these two fields, and addCity and removeCity rewrite them before calling
 * notifyDataSetChanged. Weather is fetched by refreshData, which chains one request per city from
 * index 0 to the last, saves each result and rebuilds the pager after the last one. Connecting
 * runs that chain behind the overlay, a Timer started in onResume repeats it, and the default
 * city's woeid, the units and a first-run flag live in default SharedPreferences.
 */
package com.e7.easyweather;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.e7.easyweather.classes.City;
import com.e7.easyweather.classes.Weather;
import com.e7.easyweather.global.Global;
import com.e7.easyweather.global.RequestWeather;
import com.e7.easyweather.global.RequestWeatherManager;
import com.e7.easyweather.ui.CustomBaseDialog;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.orm.SugarContext;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * Also listens to ShowcaseView events, so hiding the first tutorial overlay opens the second one.
 */
public class MainActivity extends AppCompatActivity implements OnShowcaseEventListener {

    /**
     * Last weather parsed in refreshData; each response in the chain overwrites it and saves it to
     * the database.
     */
    private Weather myWeather;
    /**
     * woeid is rewritten by page selection, by city picking and by the pager adapter's getItem, so
     * it holds whichever was set last. defaultWoeid mirrors the "woeid" preference and becomes
     * null after the default city is removed. celsius and fahrenheit are the unit codes stored
     * under "units" and passed to Global.makeWeatherURL.
     */
    private String woeid, defaultWoeid, fahrenheit, celsius;
    private FloatingActionMenu actionMenuLeft, actionMenuRight;
    private Toolbar mToolbar;
    private TextView txtMainWeatherText;
    /**
     * Count of cities, which must equal citiesList.size() because getCount returns it and every
     * index check compares against it; removeCity decrements it directly, while addCity reloads it
     * from the database.
     */
    private int NUM_CITIES;
    private ImageButton leftButton, rightButton;
    private SharedPreferences prefs;
    /**
     * True until the first-run tutorial has been shown; while true it also keeps connection errors
     * silent in refreshData's error handler.
     */
    private boolean first;
    private RequestQueue requestQueue;
    /**
     * Index of the page on screen, kept current by onPageSelected; removeCity and the set-default
     * action read citiesList at this index.
     */
    private int pos;
    private Timer timer;
    private Handler handler;
    private TimerTask timerTask;
    /**
     * Serves as both the Timer period and the Handler delay, so each tick's work runs one interval
     * after that tick.
     */
    private static final int timerInterval = 15 * 60000; // 15 minutes in milliseconds
    /**
     * Single error dialog reused by showMessage, so a second error that arrives while one is
     * visible is dropped.
     */
    private SweetAlertDialog dialog;
    private Context context;
    private List<City> citiesList;
    //ViewPager
    private CircleIndicator indicator;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    //AdMob
    private InterstitialAd mInterstitialAd;

    /**
     * Order matters here. The menus must exist before startAnim, which closes them, and citiesList
     * and NUM_CITIES must be loaded before initToolbar and viewPager, which read them. On the
     * first run the overlay shows for 600 ms and the tutorial follows, with no data fetch; on
     * later runs Connecting fetches weather for all cities.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_main_pager);

        // Clear FLAG_TRANSLUCENT_STATUS flag:
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the status bars:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Finally change the color of the status bars with setStatusBarcolor method with an ARGB value:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // Sugar ORM has to be set up before City.listAll below touches the database.
        SugarContext.init(this);

        initMenuLeft();
        initMenuRight();
        leftButton = findViewById(R.id.imageButtonLeft);
        rightButton = findViewById(R.id.imageButtonRight);

        citiesList = City.listAll(City.class); //query to the database

        NUM_CITIES = citiesList.size();
        pos = 0;
        // woeid starts at the first city; with no cities it stays null.
        if (NUM_CITIES > 0) woeid = citiesList.get(0).getWoeid();
        // With two or more cities only the right arrow is made visible, since page 0 has nothing
        // to its left; the left arrow keeps whatever visibility the layout gives it.
        if (NUM_CITIES > 1) rightButton.setVisibility(View.VISIBLE);
        else {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
        requestQueue = RequestWeatherManager.getInstance(this).getRequestQueue();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "first" defaults to true, so a fresh install shows the tutorial; it is switched off
        // before the tutorial appears.
        first = prefs.getBoolean("first", true);
        // Falls back to an empty string when no default city has been chosen.
        defaultWoeid = prefs.getString("woeid", "");
        initToolbar();
        if (Global.dataURL != "YAHOO" && Global.dataURL != "OPEN") {
            celsius = "c";
            fahrenheit = "f";
        }else {
            celsius = "c";
            fahrenheit = "f";
        }
        //AdMob
        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // A new interstitial is loaded at start and again after each one closes, so
        // showInterstitial usually finds one ready.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // viewPager must run before the arrow listeners below, which use mPager.
        viewPager();
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving the pager fires onPageSelected, which updates pos, the arrows and the
                // title.
                if (pos > 0) mPager.setCurrentItem(pos - 1);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pos < NUM_CITIES) mPager.setCurrentItem(pos + 1);
            }
        });
        context = this;
        if (first) {
            startAnim();
            // Cleared both in preferences and in memory, so a restart during the 600 ms delay
            // won't show the tutorial again and showInterstitial skips its own first-run branch.
            prefs.edit().putBoolean("first", false).apply();
            first = false;
            // After 600 ms the overlay is hidden and the tutorial shown; on this first run no
            // weather is fetched until a city is added or the timer fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAnim();
                    showTuto();
                }
            }, 600);
        } else new Connecting().execute();
    }

    /**
     * Builds the pager over citiesList with a cube transition and ties the dot indicator to it.
     * The listener keeps pos, the arrows, the title and woeid in step with the visible page.
     * Example: with 3 cities, selecting page 2 hides the right arrow and shows the left one.
     */
    private void viewPager() {
        indicator = findViewById(R.id.indicator);
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new CubeOutTransformer());
        indicator.setViewPager(mPager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                pos = position;
                if (position == 0) leftButton.setVisibility(View.GONE);
                else leftButton.setVisibility(View.VISIBLE);
                if (position == NUM_CITIES - 1) rightButton.setVisibility(View.GONE);
                else rightButton.setVisibility(View.VISIBLE);
                // Guards citiesList.get(pos), which would throw on an empty list.
                if (NUM_CITIES > 0) {
                    // A check mark after the upper-cased name marks the default city.
                    if (citiesList.get(pos).getWoeid().equals(defaultWoeid))
                        txtMainWeatherText.setText(citiesList.get(pos).getCityName().toUpperCase() + "   ✓");
                    else txtMainWeatherText.setText(citiesList.get(pos).getCityName().toUpperCase());
                    woeid = citiesList.get(position).getWoeid();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    //AdMob
    private void requestNewInterstitial() {
        // Starts a fresh load into the single interstitial; showInterstitial displays it only once
        // isLoaded reports true.
        AdRequest adRequest = new AdRequest.Builder().build();//PRODUCTION
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad if one has finished loading; otherwise it starts a new load and shows nothing
     * this time. The first-run branch also hides the loading overlay and opens the tutorial, then
     * clears the flag so it runs once.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) mInterstitialAd.show();
        else requestNewInterstitial();
        if (first) {
            prefs.edit().putBoolean("first", false).apply();
            first = false;
            stopAnim();
            showTuto();
        }
    }

    @Override
    protected void onResume() {
        // A fresh Timer and Handler are created each time the activity comes to the foreground;
        // onPause cancels them.
        super.onResume();
        actionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts a new timer, so the old one and its pending runnable end here.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The timer fires at once and then every 15 minutes, and each firing posts a runnable delayed
     * by another 15 minutes. Example: resuming at minute 0 gives an ad and a refresh at minutes
     * 15, 30 and so on while the activity stays resumed. The TimerTask runs on the Timer's thread,
     * so it only posts to the Handler, which is created on the main thread from onResume and runs
     * the UI work there.
     */
    public void actionTimer() {
        try {
            handler = new Handler();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial();
                            // Starts the per-city chain at index 0; it is skipped with no cities
                            // because refreshData reads citiesList.get(0).
                            if (NUM_CITIES > 0) refreshData(0);
                        }
                    }, timerInterval); //milliseconds
                }
            };
            // Timer.schedule throws IllegalStateException for a cancelled timer or an already
            // scheduled task; that case is reported as a connection error.
            timer.schedule(timerTask, 0, timerInterval); //milliseconds
        } catch (IllegalStateException e) {
            showMessage("Error", "Connection error.");
        }
    }

    private void showMessage(String title, String msg) {
        // Only one error dialog is shown at a time; a message that arrives while one is visible is
        // dropped, not queued.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText(title).setTvTitleText("Error").setContentText(msg).setConfirmText("OK").setConfirmClickListener(null).show();
        }
    }

    /**
     * Builds the top-right circular menu with add, delete and set-default items, fanned between
     * 200 and 70 degrees at radius 80. The anchor button has alpha 0 and the item backgrounds are
     * cleared, so only the item icons show. Each item closes the menu before it acts.
     */
    private void initMenuRight() {
        ImageView menuIcon = new ImageView(this);
        menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_menunew));
        FloatingActionButton menuButton = new FloatingActionButton.Builder(this)
                .setPosition(FloatingActionButton.POSITION_TOP_RIGHT)
                .setContentView(menuIcon).build();
        menuButton.setAlpha(0f);
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        // Each item is 100 by 100 pixels; the builder is reused, so each build call takes the
        // content view set just before it.
        itemBuilder.setLayoutParams(new FloatingActionButton.LayoutParams(100, 100));
        ImageView addIcon = new ImageView(this);
        addIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_add));
        SubActionButton buttonAdd = itemBuilder.setContentView(addIcon).build();
        buttonAdd.getBackground().setAlpha(0);
        ImageView deleteIcon = new ImageView(this);
        deleteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_bin));
        SubActionButton buttonDelete = itemBuilder.setContentView(deleteIcon).build();
        buttonDelete.getBackground().setAlpha(0);
        ImageView selectIcon = new ImageView(this);
        selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_select));
        SubActionButton buttonSelect = itemBuilder.setContentView(selectIcon).build();
        buttonSelect.getBackground().setAlpha(0);
        actionMenuRight = new FloatingActionMenu.Builder(this).setRadius(80).setStartAngle(200).setEndAngle(70)
                .addSubActionView(buttonAdd)
                .addSubActionView(buttonDelete)
                .addSubActionView(buttonSelect).attachTo(menuButton).build();
        //EVENTS
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuRight.close(true);
                addCity();
            }
        });
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuRight.close(true);
                // Delete is ignored with no cities, since removeCity reads citiesList.get(pos).
                if (NUM_CITIES > 0) removeCity();
            }
        });
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuRight.close(true);
                if (NUM_CITIES > 0) {
                    // Stores the current page's woeid and time zone as the defaults; defaultWoeid
                    // is updated as well, so the share action and the check mark see the change
                    // without rereading preferences.
                    prefs.edit().putString("woeid", citiesList.get(pos).getWoeid()).apply();
                    prefs.edit().putString("tz", citiesList.get(pos).getTimezone()).apply();
                    defaultWoeid = citiesList.get(pos).getWoeid();
                    txtMainWeatherText.setText(citiesList.get(pos).getCityName().toUpperCase() + "   ✓");
                    Snackbar.make(findViewById(android.R.id.content), citiesList.get(pos).toString() + " set as default.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the top-left circular menu with settings, share and info items, set up like the right
     * menu but fanned from -20 to 110 degrees. Its items map to onMenuItemClick codes 1, 4 and 6.
     */
    private void initMenuLeft() {
        ImageView menuIcon = new ImageView(this);
        menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_menu));
        FloatingActionButton menuButton = new FloatingActionButton.Builder(this)
                .setPosition(FloatingActionButton.POSITION_TOP_LEFT).setContentView(menuIcon).build();
        menuButton.setAlpha(0f);
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);
        itemBuilder.setLayoutParams(new FloatingActionButton.LayoutParams(100, 100));
        ImageView icon1 = new ImageView(this);
        icon1.setImageDrawable(getResources().getDrawable(R.drawable.ico_settings));
        SubActionButton buttonSetting = itemBuilder.setContentView(icon1).build();
        buttonSetting.getBackground().setAlpha(0);
        ImageView icon2 = new ImageView(this);
        icon2.setImageDrawable(getResources().getDrawable(R.drawable.ico_share));
        SubActionButton buttonShare = itemBuilder.setContentView(icon2).build();
        buttonShare.getBackground().setAlpha(0);
        ImageView icon3 = new ImageView(this);
        icon3.setImageDrawable(getResources().getDrawable(R.drawable.ico_info));
        SubActionButton buttonInfo = itemBuilder.setContentView(icon3).build();
        buttonInfo.getBackground().setAlpha(0);
        actionMenuLeft = new FloatingActionMenu.Builder(this).setRadius(80).setStartAngle(-20).setEndAngle(110)
                .addSubActionView(buttonSetting)
                .addSubActionView(buttonShare)
                .addSubActionView(buttonInfo).attachTo(menuButton).build();
        //EVENTS
        buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuLeft.close(true);
                onMenuItemClick(1);
            }
        });
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuLeft.close(true);
                onMenuItemClick(4);
            }
        });
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuLeft.close(true);
                onMenuItemClick(6);
            }
        });
    }

    /**
     * Needs citiesList, NUM_CITIES and defaultWoeid to be set first; it titles the screen with the
     * first city's name, plus a check mark when that city is the default.
     */
    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationIcon(R.drawable.ico_menu);
        txtMainWeatherText = findViewById(R.id.mainWeatherText);
        // Resets pos to page 0 to match the pager's starting page.
        pos = 0;
        if (NUM_CITIES > 0) {
            if (citiesList.get(0).getWoeid().equals(defaultWoeid))
                txtMainWeatherText.setText(citiesList.get(pos).getCityName().toUpperCase() + "   ✓");
            else txtMainWeatherText.setText(citiesList.get(pos).getCityName().toUpperCase());
        }
    }

    /**
     * Shows an ad, asks for a name, looks it up through Global.getCityList, lists the matches,
     * then saves the chosen city unless its woeid is already stored. After a save the list is
     * reloaded from the database, the pager jumps to the new last page and Connecting refetches
     * weather for every city.
     */
    private void addCity() {
        showInterstitial();
        //DIALOG
        final CustomBaseDialog cityNameDialog = new CustomBaseDialog(this, "Cities", "Enter a City name:");
        cityNameDialog.setCanceledOnTouchOutside(false);
        cityNameDialog.show();
        cityNameDialog.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a double tap cannot start two lookups.
                cityNameDialog.getButton().setEnabled(false);
                cityNameDialog.dismissWithAnimation();
                startAnim();
                // CITY CLIENT
                Global.getCityList(cityNameDialog.getEditText().getText().toString(), requestQueue, new Global.CityClientListener() {
                    @Override
                    public void onCityResponse(final List<City> cityList) {
                        stopAnim();
                        // Each match is shown by its toString; the index the dialog reports maps
                        // straight back into cityList.
                        if (cityList.size() > 0) {
                            String[] cities = new String[cityList.size()];
                            int i = 0;
                            for (City city : cityList) cities[i++] = city.toString();
                            final NormalListDialog citiesDialog = new NormalListDialog(MainActivity.this, cities);
                            citiesDialog.title("Cities").titleBgColor(Color.parseColor("#22252C")).itemPressColor(Color.parseColor("#FF4081")).itemTextSize(12).setCanceledOnTouchOutside(false);
                            citiesDialog.setOnOperItemClickL(new OnOperItemClickL() {
                                @Override
                                public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    citiesDialog.dismiss();
                                    woeid = cityList.get(i).getWoeid();
                                    // Duplicates are found by woeid in the database, so a city
                                    // already saved is not stored twice.
                                    if (City.find(City.class, "woeid = ?", new String[]{woeid}).size() > 0) {
                                        Snackbar.make(findViewById(android.R.id.content), cityList.get(i).toString() + " not added because exists.", Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Snackbar.make(findViewById(android.R.id.content), cityList.get(i).toString(), Snackbar.LENGTH_LONG).show();
                                        City.save(cityList.get(i));//Database
                                        //update
                                        citiesList = City.listAll(City.class); //query to the database
                                        NUM_CITIES = citiesList.size();
                                        // The first city added becomes the default automatically,
                                        // in both the preference and the field, and gets the check
                                        // mark.
                                        if (NUM_CITIES == 1) {//First City
                                            prefs.edit().putString("woeid", cityList.get(i).getWoeid()).apply();
                                            defaultWoeid = cityList.get(i).getWoeid();
                                            txtMainWeatherText.setText(cityList.get(i).getCityName().toUpperCase() + "   ✓");
                                        }
                                        // getItemPosition returns POSITION_NONE, so this rebuilds
                                        // every page; the indicator is bound again because the
                                        // page count changed.
                                        mPager.getAdapter().notifyDataSetChanged();
                                        mPager.setCurrentItem(NUM_CITIES - 1);
                                        indicator.setViewPager(mPager);
                                        // The arrows follow pos. Example: adding the first city
                                        // leaves pos 0 with NUM_CITIES 1, so both arrows hide.
                                        if (pos == 0) leftButton.setVisibility(View.GONE);
                                        else leftButton.setVisibility(View.VISIBLE);
                                        if (pos == NUM_CITIES - 1) rightButton.setVisibility(View.GONE);
                                        else rightButton.setVisibility(View.VISIBLE);
                                        new Connecting().execute();
                                    }
                                }
                            });
                            citiesDialog.show();
                        } else showMessage("No Results", "No cities for this name.");
                    }

                    @Override
                    public void onCityErrorResponse() {
                        // The lookup failed, so the overlay started before the request is hidden
                        // and a connection error is shown.
                        stopAnim();
                        showMessage("Error", "Connection error.");
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation, then deletes the city on the current page from both the database and
     * citiesList. If it was the default, the default is cleared in both the field and the
     * preference, and the share action then reports that no city is selected. The title switches
     * to the city that now fills the gap, and Connecting refetches weather.
     */
    private void removeCity() {
        SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sDialog.setTitleText("Are you sure?")
                .setContentText("Do you want to remove this city?")
                .setConfirmText("Yes,delete it!")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (citiesList.get(pos).getWoeid().equals(defaultWoeid)) {
                            defaultWoeid = null;
                            prefs.edit().remove("woeid").apply();
                        }
                        citiesList.get(pos).delete();
                        // Removed from the list as well as the database, so getCount and
                        // citiesList stay aligned without a reload.
                        citiesList.remove(pos);
                        NUM_CITIES--;
                        City city = null;
                        // Picks the city the title should show: the one now at pos, or the last
                        // one when the end was deleted. Example: with 4 cities, deleting pos 3
                        // leaves 3; since 3 is not below 2, citiesList.get(2) is used.
                        if (NUM_CITIES > 1) {
                            if (pos < NUM_CITIES - 1) city = citiesList.get(pos);
                            else city = citiesList.get(NUM_CITIES - 1);
                        } else if (NUM_CITIES > 0) city = citiesList.get(0);
                        if (city != null) {
                            if (city.getWoeid().equals(defaultWoeid))
                                txtMainWeatherText.setText(city.getCityName().toUpperCase() + "   ✓");
                            else txtMainWeatherText.setText(city.getCityName().toUpperCase());
                        }else txtMainWeatherText.setText("");
                        // One or zero cities leave nothing to move to, so both arrows hide.
                        if (NUM_CITIES == 1 || NUM_CITIES == 0) {
                            leftButton.setVisibility(View.GONE);
                            rightButton.setVisibility(View.GONE);
                        } else {
                            if (pos == 0) leftButton.setVisibility(View.GONE);
                            else leftButton.setVisibility(View.VISIBLE);
                            if (pos == NUM_CITIES - 1) rightButton.setVisibility(View.GONE);
                            else rightButton.setVisibility(View.VISIBLE);
                        }
                        // Every fragment is rebuilt because getItemPosition returns POSITION_NONE.
                        mPager.getAdapter().notifyDataSetChanged();
                        indicator.setViewPager(mPager);
                        new Connecting().execute();
                        // The confirmation dialog itself is turned into a success message instead
                        // of a new dialog being opened.
                        sweetAlertDialog.setTitleText("Deleted!")
                                .setContentText("The city has been removed!")
                                .setConfirmText("OK")
                                .setConfirmClickListener(null)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //AVLOAD
    void startAnim() {
        // Shows the loading overlay and closes any open menu without animation.
        findViewById(R.id.avloadingIndicatorLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
        if(actionMenuLeft.isOpen()) actionMenuLeft.close(false);
        if(actionMenuRight.isOpen()) actionMenuRight.close(false);
    }

    void stopAnim() {
        // Hides the overlay. Calls to startAnim are not counted, so the first stopAnim hides it
        // however many starts came before.
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
        findViewById(R.id.avloadingIndicatorLayout).setVisibility(View.GONE);
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        actionMenuLeft.close(false);
        if(!actionMenuRight.isOpen()) actionMenuRight.open(false);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 12 dp converted to pixels, e.g. 12 × 3.0 density = 36 px, used for every margin of the
        // bottom-left button.
        int size = Float.valueOf(12 * getResources().getDisplayMetrics().density).intValue();
        lps.setMargins(size,size,size,size);
        ShowcaseView sv2 = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(R.id.options, this))
                .setStyle(R.style.CustomShowcase2)
                .setContentTitle("City options")
                .setContentText("\n\nManagement for cities:\n\n- Add a city\n- Remove a city\n- Set a city as default")
                .blockAllTouches()
                .build();
        sv2.setButtonPosition(lps);
    }
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
    }
    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
    }

    private void showTuto() {
        // Opens the left menu so its items are visible under the first overlay; blockAllTouches
        // stops taps from reaching the screen until the overlay is dismissed.
        ShowcaseView sv = new ShowcaseView.Builder(MainActivity.this)
                .setTarget(new ViewTarget(mToolbar.getChildAt(1)))
                .setStyle(R.style.CustomShowcase)
                .setShowcaseEventListener(MainActivity.this)
                .setContentTitle("Menu")
                .setContentText("\n\nNavigation menu to select basic options and info:\n\n- Select unit of temperature\n- Share data of default City\n- Info")
                .blockAllTouches().build();
        if (!actionMenuLeft.isOpen()) actionMenuLeft.open(false);
    }

    /**
     * Dispatches a menu code: 1 picks units, 2 and 3 open links from Global.getStoreURL with a
     * fallback, 4 shares the default city's stored weather, 5 replays the tutorial and 6 opens the
     * about screen. In this class only codes 1, 4 and 6 are wired to buttons.
     */
    private void onMenuItemClick(int item) {
        String[] uriStore = Global.getStoreURL(this);
        switch(item){
            case 1:// Select your degrees unit
                // Units default to Celsius when none was ever chosen, and the checked radio button
                // reflects the stored choice.
                final String units = prefs.getString("units", celsius);
                //DIALOG
                final CustomBaseDialog cdialog = new CustomBaseDialog(this, "Options", "Select your degrees unit:");
                cdialog.showRadioGroup(true);
                cdialog.showEditText(false);
                cdialog.setCanceledOnTouchOutside(false);
                if(units.compareTo(celsius) == 0) cdialog.getRadioButtonC().setChecked(true);
                else cdialog.getRadioButtonF().setChecked(true);
                cdialog.show();
                cdialog.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving the unit starts a full refetch, so each city's weather is
                        // requested again in the new unit.
                        if(cdialog.getRadioButtonC().isChecked()) prefs.edit().putString("units", celsius).apply();
                        else prefs.edit().putString("units", fahrenheit).apply();
                        cdialog.dismissWithAnimation();
                        new Connecting().execute();
                    }
                });
                break;
            case 2:
                try {
                    // Tries the first URI and, if no activity can open it, the second; uriStore
                    // must hold at least four entries for cases 2 and 3.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStore[0])));
                }catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStore[1])));
                }
                break;
            case 3:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStore[2])));
                }catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStore[3])));
                }
                break;
            case 4:// Share weather
                // defaultWoeid is null after the default city has been removed, and the share then
                // reports an error.
                if (defaultWoeid != null) {
                    // Shares the first saved weather row for the default city, formatted by
                    // Weather.toString(Context).
                    List<Weather> results = Weather.find(Weather.class, "woeid = ?", new String[]{defaultWoeid});
                    if (results.size() > 0) {
                        Weather weather = results.get(0);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, weather.toString(this));
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "Share Weather"));
                    } else showMessage("Error", "Select a city to share the weather.");
                } else showMessage("Error", "Select a city to share the weather.");
                break;
            case 5:// Tips and tricks
                showTuto();
                break;
            case 6:// About this app
                new LibsBuilder()
                .withActivityTitle("About " + getString(R.string.app_name))
                //Pass the fields of your application to the lib so it can find all external lib information
                .withFields(R.string.class.getFields())
                .withAboutIconShown(true)
                .withAboutVersionShownName(true)
                .withAboutDescription("Copyright © 2018 - Example Company<br>All rights reserved<br><a href=http://www.example-company.example>www.example-company.example</a>")
                //start the activity
                .start(this);
                break;
        }
    }

    /**
     * Creates one MainFragment per city, keyed by woeid; getCount reads NUM_CITIES, so that field
     * must match citiesList before notifyDataSetChanged is called.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // As a side effect of building a page, this also overwrites the activity's woeid
            // field.
            woeid = citiesList.get(position).getWoeid();
            return MainFragment.newInstance(woeid);
        }

        @Override
        public int getCount() {
            return NUM_CITIES;
        }

        @Override
        public int getItemPosition(Object object) {
            //refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Wraps a full refresh: it shows the overlay on the main thread, starts the request chain from
     * the worker thread, and hides the overlay at once when there are no cities.
     */
    private class Connecting extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            startAnim();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // refreshData(0) hides the overlay after each response.
            if (NUM_CITIES > 0) refreshData(0);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no cities there is nothing to fetch, so the overlay is hidden at once, here on
            // the main thread where views may be touched.
            if (NUM_CITIES == 0) stopAnim();
        }
    }

    /**
     * Fetches weather for citiesList[it] and, from its response or its error, calls itself with it
     * + 1 until the last index, where the pager is rebuilt. Example: with 3 cities, refreshData(0)
     * leads to requests for 0, 1 and 2 one after another, and the pager refreshes after the third.
     * A city whose woeid is null sends nothing, and the chain stops there.
     */
    private void refreshData(final int it) {
        if (prefs == null) return;
        final City city = citiesList.get(it);
        if (city.getWoeid() != null) {
            // The unit is read on each call, so a unit change in the middle of a chain applies
            // from the next city on.
            final String unit = prefs.getString("units", celsius);
            RequestWeatherManager.getInstance(this).addToRequestQueue(new RequestWeather<Weather>(Request.Method.GET, Global.makeWeatherURL(city, unit), null,
                    new Response.Listener<Weather>() {
                        @Override
                        public void onResponse(Weather response) {
                            if (response != null) {
                                myWeather = response;
                                // A missing condition code marks the response as unusable: it is
                                // not saved, but the chain still moves on to the next city.
                                if(myWeather.condition.code != null) {
                                    // Unit labels come from the requested unit: "c" gives m/s and
                                    // ºC, anything else gives mph and ºF; the units are saved as
                                    // their own row before the weather is saved.
                                    myWeather.units.pressure = "mb"; //Atmospheric pressure in mb
                                    if("c".equals(unit)) {
                                        myWeather.units.speed = "m/s";
                                        myWeather.units.temperature = "ºC";
                                    } else {
                                        myWeather.units.speed = "mph";
                                        myWeather.units.temperature = "ºF";
                                    }
                                    myWeather.units.save();
                                    // With a single city, its time zone becomes the "tz"
                                    // preference, the same key the set-default action writes.
                                    if(NUM_CITIES == 1) prefs.edit().putString("tz", myWeather.getTimezone()).apply();
                                    // If the response carries no location, the requested city is
                                    // attached and its time zone saved, linking the weather row to
                                    // that city.
                                    if (myWeather.location == null) {
                                        city.setTimezone(myWeather.getTimezone());
                                        city.save();
                                        myWeather.location = city;
                                    }
                                    myWeather.save(); //Database
                                }else showMessage("Incorrect Data", "This city have incorrect data.");
                                // After the last city the pager is rebuilt so the fragments show
                                // the new data; otherwise the next city is requested.
                                if (it == NUM_CITIES - 1) mPager.getAdapter().notifyDataSetChanged();
                                else refreshData(it+1);
                            }else showMessage("Incorrect Data", "This city have incorrect data.");
                            stopAnim();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors stay silent while the first-run flag is still set; either way the
                    // chain goes on, so one failing city does not block the rest.
                    if (!first) showMessage("Error", "Connection error.");
                    if (it == NUM_CITIES - 1) mPager.getAdapter().notifyDataSetChanged();
                    else refreshData(it + 1);
                    stopAnim();
                }
            }));
        }
    }
}
