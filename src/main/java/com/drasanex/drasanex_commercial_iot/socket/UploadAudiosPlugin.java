/*
 * Starts and stops a background upload service on request from Flutter and ties the service's
 * lifetime to the host activity. Attaching to the engine opens the audios channel, and attaching
 * to an activity stores the weak reference that every channel call needs. Before each start or
 * stop, the list of running services is checked, so a start is skipped when the service is already
 * listed and a stop is skipped when it is not. The final activity detach stops the service if it
 * is still running.
 */
package com.drasanex.drasanex_commercial_iot.socket;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.drasanex.drasanex_commercial_iot.DrasanexCommercialApplication;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.List;

public class UploadAudiosPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private final String TAG = UploadAudiosPlugin.class.getSimpleName();

    private MethodChannel mChannel;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Held weakly so the plugin does not keep a destroyed activity alive; every use checks both
     * the reference and its target.
     */
    private WeakReference<Activity> mWeakReference;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        mChannel = new MethodChannel(binding.getBinaryMessenger(), "plugins.drasanex_iot.drasanex/audios");
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (null != mChannel) {
            mChannel.setMethodCallHandler(null);
            mChannel = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        mWeakReference = new WeakReference<>(binding.getActivity());
    }

    /**
     * Leaving the reference and the service untouched here means a configuration change such as
     * rotation does not stop the upload service.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        //nothing here
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
       //nothing here
    }

    @Override
    public void onDetachedFromActivity() {
        // This runs only on a real detach, not a configuration change. The service is stopped
        // through the stored activity before the reference is dropped.
        if (isServiceRunning()) {
            if (null != mWeakReference && null != mWeakReference.get()) {
                Activity activity = mWeakReference.get();
                activity.stopService(new Intent(activity, UploadAudiosService.class));
            }
        }
        mWeakReference = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Without a live activity the call is answered with an error.
        if (null == mWeakReference || null == mWeakReference.get()) {
            Log.i(TAG, "onMethodCall mWeakReference == null || mWeakReference.get() == null return");
            result.error("NO_ACTIVITY", "no activity is attached", null);
            return;
        }

        final String method = call.method;
        if (TextUtils.equals(method, "startUploadAudiosService")) {
            if (!isServiceRunning()) {
                Activity activity = mWeakReference.get();
                Intent intent = new Intent(activity.getApplicationContext(), UploadAudiosService.class);
                // From Android O on, a service started from here must use startForegroundService
                // and then call startForeground soon after. UploadAudiosService does that in
                // onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent);
                } else {
                    activity.startService(intent);
                }
            }
            // Success with no value is returned whether or not a new start was issued, so the
            // caller cannot tell an already-running service from a fresh one.
            result.success(null);
        } else if (TextUtils.equals(method, "stopUploadAudiosService")) {
            if (isServiceRunning()) {
                Activity activity = mWeakReference.get();
                activity.stopService(new Intent(activity, UploadAudiosService.class));
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Scans up to 100 entries from getRunningServices and matches them by fully qualified class
     * name. A null or empty list counts as not running. On recent Android versions the list holds
     * only the app's own services, which is enough to find this one.
     */
    private boolean isServiceRunning() {
        ActivityManager am = (ActivityManager) DrasanexCommercialApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = UploadAudiosService.class.getName();
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(100);
        if (null != runningServices) {
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (TextUtils.equals(info.service.getClassName(), serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
