package app.equalizer.data;

import java.util.Date;

/**
 * A track row; rowId -1 and createdAt null mark a track not yet saved.
 */
public class TrackEntry {

    public String name;

    public int priority;
    public boolean pinned;

    public Date createdAt;

    public long rowId;

    public String note;

    public TrackEntry(final String name) {
        this.name = name;
        priority = 0;
        pinned = false;
        createdAt = null;
        rowId = -1;
        note = null;
    }

}
