/*
 * Wraps the database from AppDatabase.getInstance; create is the only way to build one, since the
 * constructor is private.
 */
package com.nornerel.rmusicplayer;

import android.content.Context;

import com.nornerel.rmusicplayer.data.appdatabase.AppDatabase;

/**
 * Holds the app's database from start-up on.
 */
public final class AppRepository {
    private final AppDatabase database;

    private AppRepository(AppDatabase database) {
        this.database = database;
    }

    public static AppRepository create(Context context) {
        return new AppRepository(AppDatabase.getInstance(context));
    }
}
