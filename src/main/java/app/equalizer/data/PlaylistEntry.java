package app.equalizer.data;

/**
 * A row of playlist_music; positions are 1-based.
 */
public class PlaylistEntry {
    public long playlistId;
    public String musicFileId;
    public int position;

    /**
     * position stays 0 here, below the 1-based range, until it is set.
     */
    public PlaylistEntry(long playlistId, String musicFileId) {
        this.playlistId = playlistId;
        this.musicFileId = musicFileId;
    }
}
