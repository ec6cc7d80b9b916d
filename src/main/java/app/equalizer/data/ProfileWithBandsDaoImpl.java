/*
 * Builds a LiveData that joins one equalizer profile, looked up by name, with its rows from
 * eq_profile_band_levels. The callable first reads the matching profile rows and collects their
 * ids as keys of a LongSparseArray that maps to empty lists. loadBandLevels then fills those lists
 * with one IN query, split into batches for large maps. Last, the first profile row is paired with
 * its list. Because the tracker watches both tables, a change to a profile or to any band level
 * reruns the whole lookup.
 */
package app.equalizer.data;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.collection.LongSparseArray;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileWithBandsDaoImpl implements ProfileWithBandsDao {

    private final RoomDatabase database;

    public ProfileWithBandsDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;
    }

    // Fills the lists already held in the map and adds no keys, and band rows whose profileId is
    // not a key are dropped. An empty map returns at once, before an IN () with no values can be
    // built.
    private void loadBandLevels(LongSparseArray<ArrayList<BandLevel>> bandsByProfile) {
        ArrayList<BandLevel> bands;
        if (bandsByProfile.isEmpty()) {
            return;
        }
        // large maps are queried in batches of 999 bound arguments
        if (bandsByProfile.size() > 999) {
            // The batch holds the same list objects as the caller's map, so bands that the
            // recursive call adds through the batch land in the caller's lists.
            LongSparseArray batch = new LongSparseArray(999);
            int size = bandsByProfile.size();
            int i = 0;
            int batchSize = 0;
            while (i < size) {
                batch.put(bandsByProfile.keyAt(i), bandsByProfile.valueAt(i));
                i++;
                batchSize++;
                if (batchSize == 999) {
                    loadBandLevels((LongSparseArray<ArrayList<BandLevel>>) batch);
                    batch = new LongSparseArray(999);
                    batchSize = 0;
                }
            }
            // The remainder is flushed here. For example, 2500 keys run as batches of 999, 999 and
            // 502, while exactly 1998 keys leave batchSize at 0 and skip this call.
            if (batchSize > 0) {
                loadBandLevels((LongSparseArray<ArrayList<BandLevel>>) batch);
                return;
            }
            return;
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `centerFrequency`,`level`,`profileId` FROM `eq_profile_band_levels` WHERE `profileId` IN (");
        int count = bandsByProfile.size();
        StringUtil.appendPlaceholders(builder, count);
        builder.append(")");
        // The query takes one placeholder per key, and keys are bound in the map's order, starting
        // at argument 1.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), count);
        int argIndex = 1;
        for (int index = 0; index < bandsByProfile.size(); index++) {
            query.bindLong(argIndex, bandsByProfile.keyAt(index));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int profileIdColumn = CursorUtil.getColumnIndex(cursor, "profileId");
            // A result without a profileId column leaves every list empty instead of throwing.
            if (profileIdColumn == -1) {
                return;
            }
            while (cursor.moveToNext()) {
                if (!cursor.isNull(profileIdColumn) && (bands = bandsByProfile.get(cursor.getLong(profileIdColumn))) != null) {
                    // The column indexes follow the SELECT list above: 2 is profileId, 0 is
                    // centerFrequency and 1 is level, passed in that order.
                    bands.add(new BandLevel(cursor.getLong(2), cursor.getInt(0), cursor.getInt(1)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public LiveData<ProfileWithBands> observeByName(String profileName) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * from equalizer_profile WHERE profileName=?", 1);
        if (profileName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, profileName);
        }
        // true runs the callable in a transaction, and the callable also opens one itself. As a
        // result, the profile rows and the band rows it reads come from one consistent state of
        // the database.
        return database.getInvalidationTracker().createLiveData(new String[]{"eq_profile_band_levels", "equalizer_profile"}, true, new Callable<ProfileWithBands>() {

            @Override
            public ProfileWithBands call() throws Exception {
                database.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(database, query, true, null);
                    try {
                        int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        int nameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "profileName");
                        int enabledColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eqEnabled");
                        int bassColumn = CursorUtil.getColumnIndexOrThrow(cursor, "bassStrength");
                        LongSparseArray<ArrayList<BandLevel>> bandsByProfile = new LongSparseArray<>();
                        // The first pass only collects distinct non-null ids, so a duplicate id
                        // gets a single list.
                        while (cursor.moveToNext()) {
                            if (!cursor.isNull(idColumn)) {
                                long profileId = cursor.getLong(idColumn);
                                if (bandsByProfile.get(profileId) == null) {
                                    bandsByProfile.put(profileId, new ArrayList());
                                }
                            }
                        }
                        // The cursor is rewound so it can be read again after the bands are
                        // loaded.
                        cursor.moveToPosition(-1);
                        loadBandLevels(bandsByProfile);
                        ProfileWithBands result = null;
                        if (cursor.moveToFirst()) {
                            // A row whose four columns are all NULL gives a null profile instead
                            // of an object full of defaults.
                            EqProfile profile = (cursor.isNull(idColumn) && cursor.isNull(nameColumn) && cursor.isNull(enabledColumn) && cursor.isNull(bassColumn)) ? null : new EqProfile(cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn));
                            if (profile != null) {
                                profile.id = cursor.getLong(idColumn);
                                profile.eqEnabled = cursor.getInt(enabledColumn) != 0;
                                profile.bassStrength = cursor.getShort(bassColumn);
                            }
                            // A profile with no band rows still gets an empty list, so bands is
                            // not null whenever a result is returned. With no matching profile,
                            // the result is null.
                            ArrayList bands = cursor.isNull(idColumn) ? null : bandsByProfile.get(cursor.getLong(idColumn));
                            if (bands == null) {
                                bands = new ArrayList();
                            }
                            ProfileWithBands profileWithBands = new ProfileWithBands();
                            profileWithBands.profile = profile;
                            profileWithBands.bands = bands;
                            result = profileWithBands;
                        }
                        database.setTransactionSuccessful();
                        return result;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }
}
