package app.equalizer.data;

import java.util.Date;

/**
 * A row of user_playlist; zero id means unsaved, and the row id is the playlist's media id.
 */
public class UserPlaylist {
    public long id = 0;
    public String name;
    public Date createdDate;

    public UserPlaylist(String name) {
        this.name = name;
        // The construction time; rows read from the database overwrite it afterwards.
        this.createdDate = new Date();
    }
}
