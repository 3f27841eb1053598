/*
 * Robolectric tests that build a fresh MainActivity before each test and drive its method channels
 * through Dart.call, checking the replies, the activity or service each call starts or stops, and
 * a side effect in a database. Channel handlers read the LocationManager at call time, so a test
 * sets the shadow's provider state before calling. Replies for qrscan stay pending here, so the
 * tests only check which activity was started.
 */
package com.drasanex.drasanex_commercial_iot;

import static com.drasanex.example.Dart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import com.drasanex.drasanex_commercial_iot.socket.UploadAudiosService;
import com.drasanex.example.Dart;
import com.drasanex.iot.qrscan.QrScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GPS = "plugins.drasanex_iot.drasanex/gps";
    private static final String LOCATION = "plugins.drasanex_iot.drasanex/location";
    private static final String AUDIOS = "plugins.drasanex_iot.drasanex/audios";
    private static final String BUGLY = "drasanexIot/method";

    private MainActivity main;
    private LocationManager locations;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds the arguments for reportFlutterErrorOrException with the keys detail and stacktrace,
     * copied into a HashMap so the map is mutable, unlike the one Map.of returns.
     */
    private static Map<String, Object> report(String detail) {
        return new HashMap<>(Map.of("detail", detail, "stacktrace", "at main()"));
    }

    @Test
    public void eachPluginAnswersOnItsChannel() {
        // With GPS on, both isGpsOn and isLocationAvailable answer true.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, call(main, GPS, "isGpsOn", null).value);
        assertEquals(true, call(main, LOCATION, "isLocationAvailable", null).value);
        assertEquals("Android 15", call(main, "flutter_aliyun_oss", "getPlatformVersion", null).value);
        assertEquals("ok", call(main, "drasanex_commercial_iot.lazy_init", "initThirdSDK", null).value);
        assertEquals("ok", call(main, BUGLY, "reportFlutterErrorOrException", report("attached")).value);
        // The qrscan reply only comes once the scanner returns a result, so only the started
        // activity is checked.
        call(main, "drasanex.iot.qrscan/ecdh", "qrscan", null);
        assertEquals(QrScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        call(main, AUDIOS, "startUploadAudiosService", null);
        assertEquals(UploadAudiosService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        // A method sent on another plugin's channel, or on a channel nobody registered, comes back
        // notImplemented, so each handler answers only its own names.
        assertTrue(call(main, GPS, "isLocationAvailable", null).notImplemented);
        assertTrue(call(main, AUDIOS, "isGpsOn", null).notImplemented);
        assertTrue(call(main, "no.such/channel", "isGpsOn", null).notImplemented);
    }

    @Test
    public void locationIsOffOnlyWhenBothProvidersAre() {
        // Trace: both providers off gives false for both calls; turning on only the network
        // provider keeps isGpsOn false but makes isLocationAvailable true, so location counts as
        // available when either provider is on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, call(main, GPS, "isGpsOn", null).value);
        assertEquals(false, call(main, LOCATION, "isLocationAvailable", null).value);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(false, call(main, GPS, "isGpsOn", null).value);
        assertEquals(true, call(main, LOCATION, "isLocationAvailable", null).value);
    }

    @Test
    public void uploadAudiosServiceRunsInTheForegroundUntilStopped() {
        // Stopping before any start stops no service but still sends a reply.
        Dart.Reply stop = call(main, AUDIOS, "stopUploadAudiosService", null);
        assertNull(shadowOf(main).getNextStoppedService());
        assertTrue(stop.came);
        assertTrue(call(main, AUDIOS, "startUploadAudiosService", null).came);
        Intent started = shadowOf(main).getNextStartedService();
        // The service is built from the exact intent the activity sent and then given
        // onStartCommand, which is where it calls startForeground with its notification.
        UploadAudiosService service = Robolectric.buildService(UploadAudiosService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("upload_audios", notification.getChannelId());
        assertEquals("Uploading audios", notification.extras.getString(Notification.EXTRA_TITLE));
        // Makes ActivityManager report UploadAudiosService as running, so a second start is
        // skipped and the stop targets that component.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, UploadAudiosService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        call(main, AUDIOS, "startUploadAudiosService", null);
        assertNull(shadowOf(main).getNextStartedService());
        call(main, AUDIOS, "stopUploadAudiosService", null);
        assertEquals(running.service, shadowOf(main).getNextStoppedService().getComponent());
    }

    @Test
    public void flutterErrorIsKeptInBuglysStore() {
        assertEquals("ok", call(main, "drasanex_commercial_iot.lazy_init", "initThirdSDK", null).value);
        assertEquals("ok", call(main, BUGLY, "reportFlutterErrorOrException", report("kept")).value);
        // The crash row can appear after the reply, so this polls for it, giving up at the limit
        // of 20.
        Dart.until(() -> crashRows() > 0, 20);
        assertTrue(crashRows() > 0);
    }

    /**
     * Counts rows in t_cr of the bugly_db_ database and gives 0 when the file is absent, the
     * cursor is empty or opening or querying throws, so polling keeps waiting instead of failing.
     */
    private int crashRows() {
        if (!main.getDatabasePath("bugly_db_").exists()) {
            return 0;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("bugly_db_").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT count(*) FROM t_cr", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
