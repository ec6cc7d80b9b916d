/*
 * Reads and writes rows of music_playback_history, one row per TrackEntry: play count, favourite
 * flag, last play time, playback position and preferred art. The constructor builds three adapters
 * that hold the insert, delete and update statements. The insert and update adapters share
 * bindTrack, so their first six parameters follow the same column order. Each observe method wraps
 * a query in a LiveData from the invalidation tracker, which reruns readTracks while the LiveData
 * is observed and the table changes. Every write first asserts it is not inside a suspending
 * transaction and then runs inside its own transaction.
 */
package app.equalizer.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import androidx.lifecycle.LiveData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for music_playback_history.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackDaoImpl implements TrackDao {

    // Tables the LiveData queries watch; a write to any of them makes an active LiveData
    // recompute.
    private static final String[] TABLES = new String[]{"music_playback_history"};

    private final RoomDatabase database;
    private final EntityInsertionAdapter<TrackEntry> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<TrackEntry> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<TrackEntry> updateAdapter;

    public TrackDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;
        insertionAdapter = new EntityInsertionAdapter<TrackEntry>(roomDatabase) {

            @Override
            public String createQuery() {
                // INSERT OR REPLACE makes this an upsert: a track whose row conflicts on a key
                // replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `music_playback_history` (`fileId`,`timesPlayed`,`isFavorite`,`lastTimePlayed`,`playBackPosition`,`preferredAlbumArtUri`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackEntry track) {
                bindTrack(statement, track);
            }
        };

        // Only fileId is bound, so the other fields of the track passed in play no part in which
        // row is deleted.
        deletionAdapter = new EntityDeletionOrUpdateAdapter<TrackEntry>(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM `music_playback_history` WHERE `fileId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackEntry track) {
                statement.bindString(1, track.fileId);
            }
        };

        updateAdapter = new EntityDeletionOrUpdateAdapter<TrackEntry>(roomDatabase) {

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `music_playback_history` SET `fileId` = ?,`timesPlayed` = ?,`isFavorite` = ?,`lastTimePlayed` = ?,`playBackPosition` = ?,`preferredAlbumArtUri` = ? WHERE `fileId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackEntry track) {
                bindTrack(statement, track);
                // The WHERE value is the seventh parameter, after the six SET values from
                // bindTrack. Both carry the same fileId, so the key is rewritten to itself, and a
                // track with no stored row updates nothing.
                statement.bindString(7, track.fileId);
            }
        };
    }

    // Binds parameters 1 to 6 in the column order of the INSERT and UPDATE statements; a change to
    // either column list must change this order too.
    private static void bindTrack(SupportSQLiteStatement statement, TrackEntry track) {
        statement.bindString(1, track.fileId);
        statement.bindLong(2, track.timesPlayed);
        // favorite is stored as 1 or 0, and readTracks maps any non-zero value back to true.
        statement.bindLong(3, track.favorite ? 1 : 0);
        // When the converter yields null the column is bound NULL, which keeps the row out of the
        // lastTimePlayed IS NOT NULL queries behind observeLatest and observeRecent.
        Long lastTimePlayed = DateConverter.toTimestamp(track.lastTimePlayed);
        if (lastTimePlayed == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, lastTimePlayed);
        }
        statement.bindLong(5, track.playbackPosition);
        if (track.preferredAlbumArtUri == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, track.preferredAlbumArtUri);
        }
    }

    // Reads every row of the query's cursor into a list, empty but never null.
    private List<TrackEntry> readTracks(RoomSQLiteQuery query) {
        // The cursor is closed in finally even when a required column is missing and
        // getColumnIndexOrThrow throws.
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int fileIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "fileId");
            int timesPlayedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timesPlayed");
            int favoriteColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isFavorite");
            int lastPlayedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lastTimePlayed");
            int positionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "playBackPosition");
            int artColumn = CursorUtil.getColumnIndexOrThrow(cursor, "preferredAlbumArtUri");
            // Columns are looked up by name, not position, so the SELECT * queries map correctly
            // whatever order the table's columns have.
            List<TrackEntry> tracks = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TrackEntry track = new TrackEntry(cursor.getString(fileIdColumn));
                track.timesPlayed = cursor.getInt(timesPlayedColumn);
                track.favorite = cursor.getInt(favoriteColumn) != 0;
                // NULL columns are checked with isNull first, so a NULL lastTimePlayed reaches the
                // converter as null rather than as a number.
                track.lastTimePlayed = DateConverter.toDate(cursor.isNull(lastPlayedColumn) ? null : cursor.getLong(lastPlayedColumn));
                track.playbackPosition = cursor.getLong(positionColumn);
                track.preferredAlbumArtUri = cursor.isNull(artColumn) ? null : cursor.getString(artColumn);
                tracks.add(track);
            }
            return tracks;
        } finally {
            cursor.close();
        }
    }

    // Re-runs the query whenever music_playback_history changes.
    private LiveData<List<TrackEntry>> observe(String sql) {
        // The query has no bind arguments, hence 0. The same query object is reused for every
        // recompute of this LiveData.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, 0);
        // false means the computation is not run inside a transaction.
        return database.getInvalidationTracker().createLiveData(TABLES, false, new Callable<List<TrackEntry>>() {

            @Override
            public List<TrackEntry> call() throws Exception {
                return readTracks(query);
            }

            // The pooled query is handed back only when the Callable is garbage collected, so it
            // lives as long as the LiveData that uses it.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public LiveData<List<TrackEntry>> observeAll() {
        return observe("SELECT * FROM music_playback_history");
    }

    @Override
    public LiveData<List<TrackEntry>> observeFavorites() {
        return observe("SELECT * FROM music_playback_history WHERE isFavorite=1");
    }

    @Override
    public LiveData<TrackEntry> observeLatest() {
        // The last played track, or null when nothing has been played.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM music_playback_history WHERE lastTimePlayed IS NOT NULL ORDER BY lastTimePlayed DESC LIMIT 1", 0);
        // Rows with a NULL lastTimePlayed never qualify, and LIMIT 1 leaves at most one row: the
        // newest by lastTimePlayed.
        return database.getInvalidationTracker().createLiveData(TABLES, false, new Callable<TrackEntry>() {

            @Override
            public TrackEntry call() throws Exception {
                List<TrackEntry> tracks = readTracks(query);
                return tracks.isEmpty() ? null : tracks.get(0);
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public LiveData<List<TrackEntry>> observeRecent() {
        // Never-played rows (NULL lastTimePlayed) are left out; the newest play comes first.
        return observe("SELECT * FROM music_playback_history WHERE lastTimePlayed IS NOT NULL ORDER BY lastTimePlayed DESC");
    }

    // Rows with timesPlayed 0 are excluded, so a track that is stored but never played does not
    // appear.
    @Override
    public LiveData<List<TrackEntry>> observeMostPlayed() {
        // The most played tracks, most played first.
        return observe("SELECT * FROM music_playback_history WHERE timesPlayed > 0 ORDER BY timesPlayed DESC");
    }

    @Override
    public void insertAll(List<TrackEntry> tracks) {
        // Throws if called from inside a suspending transaction; the same check opens every write
        // method here.
        database.assertNotSuspendingTransaction();
        // All tracks go in one transaction. If any insert throws, endTransaction runs without
        // setTransactionSuccessful and none of the list is kept.
        database.beginTransaction();
        try {
            insertionAdapter.insert(tracks);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertOne(TrackEntry track) {
        // Takes the same upsert path as insertAll, with a one-element list.
        insertAll(Collections.singletonList(track));
    }

    @Override
    public void updateOne(TrackEntry track) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // UPDATE OR ABORT: a constraint violation throws and the transaction rolls back. The
            // count of updated rows from handle is not returned.
            updateAdapter.handle(track);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteOne(TrackEntry track) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deletionAdapter.handle(track);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteByKeys(List<String> keys) {
        database.assertNotSuspendingTransaction();
        // Builds the IN list with one placeholder per key. For example, keys a, b, c give IN
        // (?,?,?), bound as 1=a, 2=b, 3=c; a key listed twice just matches the same row again.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM music_playback_history WHERE fileId IN (");
        StringUtil.appendPlaceholders(builder, keys.size());
        builder.append(")");
        // The statement is compiled on each call, since its placeholder count depends on the list
        // size.
        SupportSQLiteStatement statement = database.compileStatement(builder.toString());
        int argIndex = 1;
        for (String key : keys) {
            statement.bindString(argIndex++, key);
        }
        // Binding happens before the transaction begins; only the delete runs inside it.
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
