package app.equalizer.data;

/**
 * A row of playlist_music: id is the playlist (playListId), name the music file id (musicFileId);
 * positions are 1-based.
 */
public class PlaylistEntry {
    public long id;
    public String name;
    public int position;

    public PlaylistEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
