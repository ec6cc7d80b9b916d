package app.equalizer.data;

import java.util.Date;

/**
 * A track row; playbackPosition -1 and lastTimePlayed null mark a track not yet saved.
 */
public class TrackEntry {

    public String fileId;

    public int timesPlayed;
    public boolean favorite;

    public Date lastTimePlayed;

    public long playbackPosition;

    public String preferredAlbumArtUri;

    public TrackEntry(final String fileId) {
        this.fileId = fileId;
        timesPlayed = 0;
        favorite = false;
        lastTimePlayed = null;
        playbackPosition = -1;
        preferredAlbumArtUri = null;
    }

}
