package com.e7.easyweather;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends AppTestBase {
    @Test
    public void smoke() {
        MainActivity activity = launchWith("44418");
        waitFor("weather", () -> texts(activity.findViewById(R.id.pager)).contains("°"));
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
