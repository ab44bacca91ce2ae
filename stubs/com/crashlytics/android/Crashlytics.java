package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporting service, which is not rebuilt here: starting it
 * does nothing, and crashes are left to the platform.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
