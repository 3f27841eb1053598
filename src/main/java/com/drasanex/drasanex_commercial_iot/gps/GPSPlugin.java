/*
 * Tells the Flutter side whether the GPS location provider is switched on. Attaching to the engine
 * opens the channel and fetches the LocationManager from the application context before
 * registering itself as handler, so a call never sees a null manager while attached. Detaching
 * unregisters the handler.
 */
package com.drasanex.drasanex_commercial_iot.gps;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class GPSPlugin implements FlutterPlugin , MethodChannel.MethodCallHandler {
    public static String CHANNEL = "plugins.drasanex_iot.drasanex/gps";

    private MethodChannel channel;
    private LocationManager locationManager;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        locationManager = (LocationManager) binding.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "isGpsOn": {
                // Only the GPS provider is checked, so a device with network location on but GPS
                // off answers false here.
                boolean isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                result.success(isOn);
                break;
            }
            default: {
               result.notImplemented();
               break;
            }
        }
    }
}
