package media;

import android.content.ContentResolver;

import com.nornerel.rmusicplayer.data.appdatabase.MetadataStore;

import app.media.MediaEditor;
import app.media.MusicRepository;

/**
 * The played tracks, last played first, as _RECENTLY_PLAYED_ and as _LAST_PLAYED_MUSIC_ (the home
 * page's card). The resolver is not needed: the music comes from the repository.
 */
public class RecentlyPlayedBrowser extends UserDataBrowser {

    public RecentlyPlayedBrowser(MediaEditor.EditCallback callback, MusicRepository musicRepo, MetadataStore store,
                                 ContentResolver resolver) {
        super("_RECENTLY_PLAYED_", "_LAST_PLAYED_MUSIC_", callback, musicRepo, store.getRecentlyPlayed());
        // With singleSize at Integer.MAX_VALUE, the subList bound is always the list size, so
        // _LAST_PLAYED_MUSIC_ gets every played track.
        singleSize = Integer.MAX_VALUE;
    }
}
