/*
 * Reads and writes rows of user_playlist, whose columns are id, name and createdDate. The
 * constructor builds an insert adapter, a delete-by-id adapter and a reusable rename statement.
 * observeAll turns each row back into a UserPlaylist through a LiveData that the invalidation
 * tracker recomputes when user_playlist changes. Every write asserts it is not in a suspending
 * transaction and commits in its own transaction, returning the new row id or the number of rows
 * changed.
 */
package app.equalizer.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import androidx.lifecycle.LiveData;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserPlaylistDaoImpl implements UserPlaylistDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<UserPlaylist> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<UserPlaylist> deletionAdapter;
    // One compiled UPDATE, reused across rename calls through acquire and release.
    private final SharedSQLiteStatement renameStatement;

    public UserPlaylistDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;
        insertionAdapter = new EntityInsertionAdapter<UserPlaylist>(roomDatabase) {

            @Override
            public String createQuery() {
                // nullif turns id 0 into NULL so SQLite assigns a new row id.
                return "INSERT OR ABORT INTO `user_playlist` (`id`,`name`,`createdDate`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserPlaylist playlist) {
                // A new UserPlaylist starts at id 0 and so gets a fresh id; a non-zero id is
                // inserted as given.
                statement.bindLong(1, playlist.id);
                if (playlist.name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, playlist.name);
                }
                // When the converter yields null, the createdDate column is bound NULL.
                Long created = DateConverter.toTimestamp(playlist.createdDate);
                if (created == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, created);
                }
            }
        };

        deletionAdapter = new EntityDeletionOrUpdateAdapter<UserPlaylist>(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM `user_playlist` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserPlaylist playlist) {
                // Only id is bound; the name and createdDate of the playlist passed in play no
                // part in the match.
                statement.bindLong(1, playlist.id);
            }
        };

        renameStatement = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                return "UPDATE user_playlist SET name=? WHERE id=?";
            }
        };
    }

    @Override
    public LiveData<List<UserPlaylist>> observeAll() {
        // The query is acquired once and released when the Callable is garbage collected; each
        // recompute reruns it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM user_playlist", 0);
        return database.getInvalidationTracker().createLiveData(new String[]{"user_playlist"}, false, new Callable<List<UserPlaylist>>() {

            @Override
            public List<UserPlaylist> call() throws Exception {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "name");
                    int createdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdDate");
                    List<UserPlaylist> playlists = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // The constructor stamps the current date, and the stored createdDate then
                        // overwrites it, so a loaded row never carries the load time.
                        UserPlaylist playlist = new UserPlaylist(cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn));
                        playlist.id = cursor.getLong(idColumn);
                        playlist.createdDate = DateConverter.toDate(cursor.isNull(createdColumn) ? null : cursor.getLong(createdColumn));
                        playlists.add(playlist);
                    }
                    return playlists;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public long insert(UserPlaylist playlist) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Example: a new playlist with id 0 is stored under a row id SQLite picks, say 12, and
            // 12 is returned. The playlist's own id field stays 0, so callers take the id from the
            // return value.
            long rowId = insertionAdapter.insertAndReturnId(playlist);
            database.setTransactionSuccessful();
            return rowId;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int rename(long id, String name) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = renameStatement.acquire();
        // A null name is bound as NULL rather than skipped.
        if (name == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, name);
        }
        statement.bindLong(2, id);
        database.beginTransaction();
        try {
            // The number of rows whose id matches, 0 when none does.
            int affected = statement.executeUpdateDelete();
            database.setTransactionSuccessful();
            return affected;
        } finally {
            database.endTransaction();
            // The shared statement is released after the transaction ends, even when execution
            // throws, so the next rename can reuse it.
            renameStatement.release(statement);
        }
    }

    @Override
    public int delete(UserPlaylist playlist) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle returns the number of rows deleted, 0 for an id that is not stored.
            int affected = deletionAdapter.handle(playlist);
            database.setTransactionSuccessful();
            return affected;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int deleteByIds(List<Long> ids) {
        database.assertNotSuspendingTransaction();
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM user_playlist WHERE id IN (");
        // For example, ids 3 and 7 give IN (?,?), bound as 1=3 and 2=7. The statement is compiled
        // on each call because its placeholder count varies.
        StringUtil.appendPlaceholders(builder, ids.size());
        builder.append(")");
        SupportSQLiteStatement statement = database.compileStatement(builder.toString());
        int argIndex = 1;
        for (Long id : ids) {
            // bindLong unboxes each Long, so a null element throws NullPointerException before any
            // delete runs.
            statement.bindLong(argIndex++, id);
        }
        database.beginTransaction();
        try {
            int affected = statement.executeUpdateDelete();
            database.setTransactionSuccessful();
            return affected;
        } finally {
            database.endTransaction();
        }
    }
}
