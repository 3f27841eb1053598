package com.drasanex.drasanex_commercial_iot;

import android.app.Application;
import android.content.Context;

public class DrasanexCommercialApplication extends Application {
    /** The application context, for plugins that run outside an activity. */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process here, and null until onCreate has run.
        appContext = getApplicationContext();
    }
}
