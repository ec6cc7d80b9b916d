/*
 * Room database implementation. On a new file it creates the five tables, and on every open it
 * turns on foreign keys and starts the invalidation tracker. It registers the table names with
 * that tracker so observed queries rerun after writes. It holds one DAO of each type, built with
 * this database. `RoomDatabase` calls `createOpenHelper` and `createInvalidationTracker` during
 * its own setup. The open helper's delegate then runs `createAllTables` when the file is new and
 * `onOpen` each time it is opened.
 */
package com.nornerel.rmusicplayer.data.appdatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.equalizer.data.BandLevelDao;
import app.equalizer.data.BandLevelDaoImpl;
import app.equalizer.data.PlaylistEntryDao;
import app.equalizer.data.PlaylistMusicDaoImpl;
import app.equalizer.data.ProfileDao;
import app.equalizer.data.ProfileDaoImpl;
import app.equalizer.data.ProfileWithBandsDao;
import app.equalizer.data.ProfileWithBandsDaoImpl;
import app.equalizer.data.TrackDao;
import app.equalizer.data.TrackDaoImpl;
import app.equalizer.data.UserPlaylistDao;
import app.equalizer.data.UserPlaylistDaoImpl;

/**
 * Schema and DAOs of AppDatabase; Room's builder finds this class by its name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // One list serves `dropAllTables`, the invalidation tracker and `clearAllTables`. A new table
    // needs its name here as well as its CREATE statement, or it is never dropped, cleared or
    // observed.
    private static final String[] TABLES = {"music_playback_history", "playlist_music", "user_playlist", "equalizer_profile", "eq_profile_band_levels"};

    // Each DAO is built once with this database, and every accessor below returns that same
    // instance.
    private final TrackDao trackDao = new TrackDaoImpl(this);
    private final PlaylistEntryDao playlistEntryDao = new PlaylistMusicDaoImpl(this);
    private final UserPlaylistDao userPlaylistDao = new UserPlaylistDaoImpl(this);
    private final ProfileDao profileDao = new ProfileDaoImpl(this);
    private final BandLevelDao bandLevelDao = new BandLevelDaoImpl(this);
    private final ProfileWithBandsDao profileWithBandsDao = new ProfileWithBandsDaoImpl(this);

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate declares schema version 1. The last argument is the identity hash the Room
        // open helper stores with the database and compares on later opens.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // One row per file id. `lastTimePlayed` and `preferredAlbumArtUri` are the only
                // nullable columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `music_playback_history` (`fileId` TEXT NOT NULL, `timesPlayed` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `lastTimePlayed` INTEGER, `playBackPosition` INTEGER NOT NULL, `preferredAlbumArtUri` TEXT, PRIMARY KEY(`fileId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `user_playlist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `createdDate` INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_music` (`playListId` INTEGER NOT NULL, `musicFileId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`playListId`, `musicFileId`), FOREIGN KEY(`playListId`) REFERENCES `user_playlist`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `equalizer_profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileName` TEXT, `eqEnabled` INTEGER NOT NULL, `bassStrength` INTEGER NOT NULL)");
                // Band levels have no foreign key to `equalizer_profile`, so deleting a profile
                // leaves its band rows in place.
                db.execSQL("CREATE TABLE IF NOT EXISTS `eq_profile_band_levels` (`centerFrequency` INTEGER NOT NULL, `level` INTEGER NOT NULL, `profileId` INTEGER NOT NULL, PRIMARY KEY(`centerFrequency`, `profileId`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // IF EXISTS lets the drop run even when some tables were never created.
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            // Nothing is seeded after creation.
            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored before the tracker is initialized on it.
                mDatabase = db;
                // Deleting a playlist deletes its playlist_music rows.
                db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection so that LiveData queries on the
                // TABLES names are told about writes.
                internalInitInvalidationTracker(db);
            }
        }, "rplayer_database_v1");
        // Builds the SQLite helper from Room's configured factory and database name, with the Room
        // open helper as its callback, so the delegate above runs on create and open.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Foreign key checks wait until commit, when every table is empty, so the DELETE order
            // cannot break the `playlist_music` to `user_playlist` link.
            db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            for (String table : TABLES) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            // Without `setTransactionSuccessful` having run, ending the transaction rolls back
            // every DELETE.
            super.endTransaction();
        }
    }

    @Override
    public TrackDao trackDao() {
        return trackDao;
    }

    @Override
    public PlaylistEntryDao playlistEntryDao() {
        return playlistEntryDao;
    }

    @Override
    public UserPlaylistDao userPlaylistDao() {
        return userPlaylistDao;
    }

    @Override
    public ProfileDao profileDao() {
        return profileDao;
    }

    @Override
    public BandLevelDao bandLevelDao() {
        return bandLevelDao;
    }

    @Override
    public ProfileWithBandsDao profileWithBandsDao() {
        return profileWithBandsDao;
    }
}
