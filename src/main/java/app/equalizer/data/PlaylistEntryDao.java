package app.equalizer.data;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Rows of playlist_music; getPlaylistTracks lists a playlist's tracks in position order.
 */
public interface PlaylistEntryDao {

    LiveData<List<PlaylistEntry>> getAll();

    /**
     * Fails when an entry is already in its playlist.
     */
    void insert(List<PlaylistEntry> entries);

    /**
     * Positions are 1-based and getLastPosition gives 0 for an empty playlist, so last plus one
     * gives a first entry position 1.
     */
    void insertAll(List<PlaylistEntry> entries);

    /**
     * The highest position in the playlist, 0 when it is empty.
     */
    int getLastPosition(long playlistId);

    LiveData<List<TrackEntry>> getPlaylistTracks(long playlistId);

    int removeFiles(long playlistId, List<String> fileIds);
}
