package com.drasanex.drasanex_commercial_iot;

import static com.drasanex.example.Dart.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void gps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, call(activity, "plugins.drasanex_iot.drasanex/gps", "isGpsOn", null).value);
    }
}
