/*
 * Declares LiveData reads of track entries (all, favorites, latest, recent, most played) and
 * writes for one track, a list of tracks, or deletion by keys.
 */
package app.equalizer.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TrackDao {

    LiveData<List<TrackEntry>> observeAll();

    LiveData<List<TrackEntry>> observeFavorites();

    LiveData<TrackEntry> observeLatest();

    LiveData<List<TrackEntry>> observeRecent();

    LiveData<List<TrackEntry>> observeMostPlayed();

    void insertAll(List<TrackEntry> tracks);

    void updateOne(TrackEntry track);

    void deleteOne(TrackEntry track);

    void deleteByKeys(List<String> keys);

    void insertOne(TrackEntry track);
}
