package com.nornerel.rmusicplayer.h;

import android.content.Context;

/**
 * App-wide set-up at start; the app has no component that needs it yet.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Context context) {
    }
}
