package app.equalizer.data;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Rows of user_playlist; deleting a playlist deletes its playlist_music rows too.
 */
public interface UserPlaylistDao {

    LiveData<List<UserPlaylist>> observeAll();

    /**
     * Returns the new row id; the id field of the playlist object is left unchanged.
     */
    long insert(UserPlaylist playlist);

    int rename(long id, String name);

    int delete(UserPlaylist playlist);

    int deleteByIds(List<Long> ids);
}
