// Stand-in for the Flutter engine (not served by any registry): the listener and the legacy (v1)
// registrar types that plugins use. A v1 host hands its own Registrar in.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface Registrar {
        BinaryMessenger messenger();

        Registrar addActivityResultListener(ActivityResultListener listener);

        Activity activity();
    }
}
