/*
 * Observes one profile by name together with its band levels.
 */
package app.equalizer.data;

import androidx.lifecycle.LiveData;

public interface ProfileWithBandsDao {

    LiveData<ProfileWithBands> observeByName(String profileName);
}
