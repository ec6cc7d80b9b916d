/*
 * Serves the stored favorites in the store's order as the _FAVORITES_ node. singleId is null, so
 * there is no single-item node.
 */
package media;

import com.nornerel.rmusicplayer.data.appdatabase.MetadataStore;

import app.media.MediaEditor;
import app.media.MusicRepository;

/**
 * The user's favorite tracks (_FAVORITES_).
 */
public class FavoritesBrowser extends UserDataBrowser {

    public FavoritesBrowser(MediaEditor.EditCallback callback, MusicRepository musicRepo, MetadataStore store) {
        super("_FAVORITES_", null, callback, musicRepo, store.getFavorites());
    }
}
