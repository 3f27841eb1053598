/*
 * Lets the Flutter side trigger third-party SDK initialization on demand through a single
 * "initThirdSDK" channel call. The only SDK set up here is Bugly crash reporting, using the
 * application-wide context held by the application class. Any other method name gets a
 * not-implemented reply.
 */
package com.drasanex.drasanex_commercial_iot.init;

import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;
import com.drasanex.drasanex_commercial_iot.DrasanexCommercialApplication;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LazyInitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static String CHANNEL = "drasanex_commercial_iot.lazy_init";

    private MethodChannel channel;
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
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
            case "initThirdSDK": {
                // Initialization runs synchronously, so "ok" is sent only after it returns.
                // Calling the method again repeats the initialization.
                lazyInitThirdSDK();
                result.success("ok");
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }
    private void lazyInitThirdSDK() {
        // The final false argument is Bugly's debug flag, so Bugly's debug-mode logging stays off.
        CrashReport.initCrashReport(DrasanexCommercialApplication.appContext, "YOUR_BUGLY_APP_ID", false);
        Log.d("lazyInitThirdSDK", "lazyInitThirdSDK: init done!");
    }
}
