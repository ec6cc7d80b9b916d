/*
 * Keeps the running Application in a static field so that static helpers can reach it and its
 * context, and reports whether this process is in the foreground. In onCreate it first stores that
 * instance, then sets Crashlytics collection from the stored crash settings, and then builds the
 * app repository and app-wide components. The static accessors depend on onCreate having run,
 * since the instance field is only assigned there.
 */
package com.nornerel.rmusicplayer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RPlayerApp extends Application {
    private AppRepository appRepository;
    /**
     * Assigned in onCreate and null before it runs, so getInstance and getAppContext are only
     * usable after the Application has been created.
     */
    private static RPlayerApp instance;

    /**
     * Fills a fresh RunningAppProcessInfo with this process's state through getMyMemoryState, and
     * counts both foreground and visible importance as being in the foreground.
     */
    public static boolean isAppInForeground() {
        int importance;
        ActivityManager.RunningAppProcessInfo processesInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processesInfo);
        importance = processesInfo.importance;
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static RPlayerApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return RPlayerApp.instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        final CrashSettings crashSettings = CrashSettings.from(getApplicationContext());
        // A user override decides whether crashes are collected; without one, collection is
        // switched on.
        if (crashSettings.isOverridden()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashSettings.isCollectionEnabled());
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
        appRepository = AppRepository.create(getApplicationContext());
        // Initialize app-wide components.
        AppInitializer.init(getApplicationContext());
    }
}
