package com.nornerel.rmusicplayer.data.appdatabase;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.Executors;

import app.equalizer.data.BandLevelDao;
import app.equalizer.data.PlaylistEntryDao;
import app.equalizer.data.ProfileDao;
import app.equalizer.data.ProfileWithBandsDao;
import app.equalizer.data.TrackDao;
import app.equalizer.data.UserPlaylistDao;

/**
 * The app's one database: user data per track, playlists and equalizer profiles. Queries and
 * writes run one at a time on its query executor, so writes keep the order they were made in.
 */
public abstract class AppDatabase extends RoomDatabase {
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * database.
     */
    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an activity; the
                    // single-thread executor runs every query and write in submission order,
                    // across MetadataStore and PlaylistStore alike.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "rplayer_database")
                            .setQueryExecutor(Executors.newSingleThreadExecutor())
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract TrackDao trackDao();

    public abstract PlaylistEntryDao playlistEntryDao();

    public abstract UserPlaylistDao userPlaylistDao();

    public abstract ProfileDao profileDao();

    public abstract BandLevelDao bandLevelDao();

    public abstract ProfileWithBandsDao profileWithBandsDao();
}
