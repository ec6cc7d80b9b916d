package com.nornerel.rmusicplayer;

import android.content.Context;

/**
 * App-wide set-up at start; no component of the app needs any.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Does nothing; the context is not used.
     */
    public static void init(Context context) {
    }
}
