/*
 * Maps EqProfile objects to rows of the equalizer_profile table through Room. Writes go through
 * prepared adapters built once in the constructor, and each write runs synchronously in its own
 * transaction and returns a row id or a count of rows changed. Reads return LiveData built by
 * Room's invalidation tracker. The tracker reruns the query callable whenever equalizer_profile
 * changes, so observers get fresh EqProfile objects read from a new cursor on each run. Each read
 * keeps one acquired query for its whole life and releases it in finalize.
 */
package app.equalizer.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDaoImpl implements ProfileDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<EqProfile> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<EqProfile> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<EqProfile> updateAdapter;
    private final SharedSQLiteStatement deleteByNameStatement;

    public ProfileDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;
        insertionAdapter = new EntityInsertionAdapter<EqProfile>(roomDatabase) {

            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new profile, whose id starts at 0, gets
                // a fresh rowid from SQLite. A nonzero id instead targets that row, and OR REPLACE
                // overwrites it.
                return "INSERT OR REPLACE INTO `equalizer_profile` (`id`,`profileName`,`eqEnabled`,`bassStrength`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EqProfile eqProfile) {
                statement.bindLong(1, eqProfile.id);
                String name = eqProfile.name;
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                // The boolean is stored as the integer 1 or 0, and the readers below turn any
                // nonzero value back into true.
                statement.bindLong(3, eqProfile.eqEnabled ? 1 : 0);
                statement.bindLong(4, eqProfile.bassStrength);
            }
        };

        deletionAdapter = new EntityDeletionOrUpdateAdapter<EqProfile>(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM `equalizer_profile` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EqProfile eqProfile) {
                statement.bindLong(1, eqProfile.id);
            }
        };

        updateAdapter = new EntityDeletionOrUpdateAdapter<EqProfile>(roomDatabase) {

            @Override
            public String createQuery() {
                // Placeholders 1 to 4 are the new values and 5 is the id of the row to change.
                // Both ids come from the profile, so the update keeps the id as it is. OR ABORT
                // makes a constraint clash throw instead of replacing another row.
                return "UPDATE OR ABORT `equalizer_profile` SET `id` = ?,`profileName` = ?,`eqEnabled` = ?,`bassStrength` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EqProfile eqProfile) {
                statement.bindLong(1, eqProfile.id);
                String name = eqProfile.name;
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
                statement.bindLong(3, eqProfile.eqEnabled ? 1 : 0);
                statement.bindLong(4, eqProfile.bassStrength);
                statement.bindLong(5, eqProfile.id);
            }
        };

        deleteByNameStatement = new SharedSQLiteStatement(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM equalizer_profile WHERE profileName=?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public LiveData<List<EqProfile>> observeAll() {
        // The zero gives the number of bound arguments, because this query has no placeholders.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM equalizer_profile", 0);
        // The table list tells the tracker which changes rerun the callable. false means the
        // callable is not wrapped in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"equalizer_profile"}, false, new Callable<List<EqProfile>>() {

            @Override
            public List<EqProfile> call() throws Exception {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "profileName");
                    int enabledColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eqEnabled");
                    int bassColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bassStrength");
                    // The row count sets the starting capacity, so the list does not grow while
                    // rows are added.
                    ArrayList profiles = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // The name goes in through the constructor, and the other fields are set
                        // afterwards because EqProfile only takes a name.
                        EqProfile eqProfile = new EqProfile(cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn));
                        eqProfile.id = cursor.getLong(idColumn);
                        eqProfile.eqEnabled = cursor.getInt(enabledColumn) != 0;
                        // bassStrength is a short, so the column is read with getShort to match.
                        eqProfile.bassStrength = cursor.getShort(bassColumn);
                        profiles.add(eqProfile);
                    }
                    return profiles;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query object is reused on every rerun of the callable. It goes back to
                // Room's pool only when this callable is finalized, so it must not be released
                // earlier.
                query.release();
            }
        });
    }

    @Override
    public long insert(EqProfile profile) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The returned value is the rowid SQLite assigned or replaced. For example, inserting
            // a profile with id 0 into a table whose largest rowid is 4 usually returns 5. The
            // caller must copy the value into profile.id itself, because this method does not set
            // it.
            long rowId = insertionAdapter.insertAndReturnId(profile);
            database.setTransactionSuccessful();
            return rowId;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int delete(EqProfile profile) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The count is 1 when a row with the profile's id existed and 0 when none did.
            int affected = deletionAdapter.handle(profile);
            database.setTransactionSuccessful();
            return affected;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<EqProfile> observeByName(String name) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM equalizer_profile WHERE profileName=?", 1);
        // A null name is bound as SQL NULL. Because profileName=NULL is never true in SQL, the
        // LiveData then emits null.
        if (name == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, name);
        }
        return database.getInvalidationTracker().createLiveData(new String[]{"equalizer_profile"}, false, new Callable<EqProfile>() {

            @Override
            public EqProfile call() throws Exception {
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "profileName");
                    int enabledColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eqEnabled");
                    int bassColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bassStrength");
                    EqProfile eqProfile = null;
                    // Only the first matching row is used. With no match, null is emitted instead
                    // of an empty profile.
                    if (cursor.moveToFirst()) {
                        String profileName = cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn);
                        EqProfile found = new EqProfile(profileName);
                        found.id = cursor.getLong(idColumn);
                        found.eqEnabled = cursor.getInt(enabledColumn) != 0;
                        found.bassStrength = cursor.getShort(bassColumn);
                        eqProfile = found;
                    }
                    return eqProfile;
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
    public int update(EqProfile profile) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // A result of 0 means no row had this id, so nothing was written. Nothing is inserted
            // in that case.
            int affected = updateAdapter.handle(profile);
            database.setTransactionSuccessful();
            return affected;
        } finally {
            database.endTransaction();
        }
    }
}
