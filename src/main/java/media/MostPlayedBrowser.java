package media;

import com.nornerel.rmusicplayer.data.appdatabase.MetadataStore;

import app.media.MediaEditor;
import app.media.MusicRepository;

/**
 * The played tracks, most played first (_MOST_PLAYED_), and the most played one alone
 * (_SINGLE_MOST_PLAYED_).
 */
public class MostPlayedBrowser extends UserDataBrowser {

    public MostPlayedBrowser(MediaEditor.EditCallback callback, MusicRepository musicRepo, MetadataStore store) {
        // singleSize keeps its default of 1, so _SINGLE_MOST_PLAYED_ holds only the top track.
        super("_MOST_PLAYED_", "_SINGLE_MOST_PLAYED_", callback, musicRepo, store.getMostPlayed());
    }
}
