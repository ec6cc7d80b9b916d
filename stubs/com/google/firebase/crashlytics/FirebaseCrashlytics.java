package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics crash reporting service, which can't be had here: only the
 * members the app calls. It sends nothing anywhere; while collection is enabled, a recorded
 * exception is written to the device log with the custom keys set so far.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final StringBuilder customKeys = new StringBuilder();
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        // Unlike Crashlytics, setting a key again appends another entry instead of replacing its
        // value.
        customKeys.append(key).append('=').append(value).append(' ');
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.e(TAG, "non-fatal " + customKeys, throwable);
        }
    }
}
