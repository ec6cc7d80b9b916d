/*
 * Reads equalizer profiles as LiveData, all or by name, and inserts, updates or deletes them.
 */
package app.equalizer.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface ProfileDao {

    LiveData<List<EqProfile>> observeAll();

    LiveData<EqProfile> observeByName(String name);

    long insert(EqProfile profile);

    int update(EqProfile profile);

    int delete(EqProfile profile);
}
