// Stand-in for the Flutter engine (not served by any registry): holds the messenger and attaches
// the plugins added to it, to its activity too when they are ActivityAware.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Activity activity) {
        plugins = new Plugins(activity);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public class Plugins {
        private final Activity activity;
        private final ActivityPluginBinding activityBinding;

        Plugins(Activity activity) {
            this.activity = activity;
            this.activityBinding = new ActivityPluginBinding(activity);
        }

        /**
         * Adding the same plugin class twice attaches it twice here, unlike Flutter's registry,
         * which logs a warning and skips it.
         */
        public void add(FlutterPlugin plugin) {
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public ActivityPluginBinding getActivityPluginBinding() {
            return activityBinding;
        }
    }
}
