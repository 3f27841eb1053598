/*
 * Adds the app's seven plugins to the engine FlutterActivity creates for this activity; Start's
 * Dart helpers reach their channels on this same engine through getFlutterEngine().
 */
package com.drasanex.drasanex_commercial_iot;

import androidx.annotation.NonNull;

import com.drasanex.drasanex_commercial_iot.flutterbugly.FlutterBugly;
import com.drasanex.drasanex_commercial_iot.gps.GPSPlugin;
import com.drasanex.drasanex_commercial_iot.init.LazyInitPlugin;
import com.drasanex.drasanex_commercial_iot.location.LocationPlugin;
import com.drasanex.drasanex_commercial_iot.socket.UploadAudiosPlugin;
import com.drasanex.iot.qrscan.QrscanPlugin;
import com.example.flutter_aliyun_oss.FlutterAliyunOssPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // The superclass configuration runs first, so the engine's default setup is in place
        // before these plugins are added.
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new QrscanPlugin());
        flutterEngine.getPlugins().add(new GPSPlugin());
        flutterEngine.getPlugins().add(new LocationPlugin());
        flutterEngine.getPlugins().add(new UploadAudiosPlugin());
        flutterEngine.getPlugins().add(new LazyInitPlugin());
        flutterEngine.getPlugins().add(new FlutterBugly());
        flutterEngine.getPlugins().add(new FlutterAliyunOssPlugin());
    }
}
