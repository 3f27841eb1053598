/*
 * Tells the Flutter side whether the device can currently obtain a location through either GPS or
 * network positioning. Attaching opens the channel and fetches the LocationManager from the
 * application context, then registers this instance as handler; detaching unregisters it. Only
 * "isLocationAvailable" is answered, and other names get not-implemented.
 */
package com.drasanex.drasanex_commercial_iot.location;

import android.content.Context;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LocationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static String CHANNEL = "plugins.drasanex_iot.drasanex/location";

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
        if (channel != null ) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "isLocationAvailable": {
               // Both providers are queried and combined with OR, so GPS off with network location
               // on gives true, and only both off gives false. The GPS channel's "isGpsOn" would
               // answer false in that first case.
               boolean isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
               boolean isNetworkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
               result.success(isGpsOn || isNetworkOn);
               break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }
}
