/*
 * Reads the package's manifest meta-data once, when `from` builds the object, and answers two
 * questions about the crash collection key: whether the key is present, and what boolean it holds.
 */
package com.nornerel.rmusicplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Crash collection as the manifest's meta-data "firebase_crashlytics_collection_enabled" sets it;
 * without that entry nothing is overridden.
 */
public final class CrashSettings {
    private static final String COLLECTION_KEY = "firebase_crashlytics_collection_enabled";

    private final Bundle metaData;

    private CrashSettings(Bundle metaData) {
        this.metaData = metaData;
    }

    public static CrashSettings from(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return new CrashSettings(info.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            return new CrashSettings(null);
        }
    }

    public boolean isOverridden() {
        return metaData != null && metaData.containsKey(COLLECTION_KEY);
    }

    /**
     * If meta-data exists but lacks the key, or holds a non-boolean there, `Bundle.getBoolean`
     * gives the default true. So this returns true even while `isOverridden` is false, and should
     * be read together with it.
     */
    public boolean isCollectionEnabled() {
        return metaData != null && metaData.getBoolean(COLLECTION_KEY, true);
    }
}
