/*
 * Saves band level rows in the eq_profile_band_levels table through Room, where the delete and
 * update statements find a row by its profile id and center frequency together. The constructor
 * builds three statement adapters over one database, and each pairs an SQL string with a bind
 * method that copies BandLevel fields into its placeholders. insert is the one public write, and
 * it runs the insertion adapter inside its own transaction.
 */
package app.equalizer.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BandLevelDaoImpl implements BandLevelDao {

    private final RoomDatabase database;
    private final EntityInsertionAdapter<BandLevel> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<BandLevel> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<BandLevel> updateAdapter;

    public BandLevelDaoImpl(RoomDatabase roomDatabase) {
        database = roomDatabase;
        insertionAdapter = new EntityInsertionAdapter<BandLevel>(roomDatabase) {

            @Override
            public String createQuery() {
                // With OR REPLACE, a row that clashes with an existing key replaces that row
                // instead of making the insert fail, so saving a band a second time leaves one row
                // holding the newer level.
                return "INSERT OR REPLACE INTO `eq_profile_band_levels` (`centerFrequency`,`level`,`profileId`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BandLevel band) {
                // Placeholder indexes start at 1 and follow the column order written in the query
                // above.
                statement.bindLong(1, band.centerFrequency);
                statement.bindLong(2, band.level);
                statement.bindLong(3, band.profileId);
            }
        };

        deletionAdapter = new EntityDeletionOrUpdateAdapter<BandLevel>(roomDatabase) {

            @Override
            public String createQuery() {
                return "DELETE FROM `eq_profile_band_levels` WHERE `centerFrequency` = ? AND `profileId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BandLevel band) {
                statement.bindLong(1, band.centerFrequency);
                statement.bindLong(2, band.profileId);
            }
        };

        updateAdapter = new EntityDeletionOrUpdateAdapter<BandLevel>(roomDatabase) {

            @Override
            public String createQuery() {
                // The statement takes five values: the first three are the new column values and
                // the last two find the existing row.
                return "UPDATE OR ABORT `eq_profile_band_levels` SET `centerFrequency` = ?,`level` = ?,`profileId` = ? WHERE `centerFrequency` = ? AND `profileId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BandLevel band) {
                statement.bindLong(1, band.centerFrequency);
                statement.bindLong(2, band.level);
                statement.bindLong(3, band.profileId);
                // The WHERE key comes from the same object as the SET values, so this update can
                // change the level but cannot move a row to another key.
                statement.bindLong(4, band.centerFrequency);
                statement.bindLong(5, band.profileId);
            }
        };
    }

    // None of this DAO's columns need a type converter, so the list is empty.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(BandLevel band) {
        // Room's check runs before the transaction opens. If the insert throws before
        // setTransactionSuccessful, endTransaction in finally rolls the write back.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(band);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
