/*
 * Queries the media store newest first and caches the whole result as the playable children of
 * _RECENTLY_ADDED_. There are no sub-lists: getChildren always returns an empty list and
 * loadPlaylist does nothing.
 */
package media;

import android.content.ContentResolver;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaEditor;

/**
 * The music newest first (by date added): playable items of _RECENTLY_ADDED_.
 */
public class RecentlyAddedBrowser extends StoreBrowser {

    public RecentlyAddedBrowser(ContentResolver resolver, MediaEditor.EditCallback callback) {
        // _ID descending breaks ties between files with the same date added, so their order does
        // not shift between reloads.
        super("_RECENTLY_ADDED_", MediaStore.Audio.Media.DATE_ADDED + " DESC, " + MediaStore.Audio.Media._ID + " DESC",
                resolver, callback);
    }

    @Override
    void onMusicLoaded(List<MediaMetadataCompat> list) {
        // The same id serves as node key and parent, so the root's items and its playlist come
        // from one cached list.
        cacheMediaItems(list, rootId, rootId);
        callback.onNodeLoaded(rootId);
    }

    /**
     * The node has no lists under other parents.
     */
    @Override
    public List<MediaBrowserCompat.MediaItem> getChildren(String parentId) {
        return new ArrayList<>();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylistMetadata(String parentId) {
        return getCachedList(parentId);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        // Null until the first query has cached the list, so callers can tell "still loading"
        // apart from "no music".
        List<MediaMetadataCompat> list = getCachedList(rootId);
        return list == null ? null : buildMediaItems(list, rootId, rootId);
    }

    @Override
    public boolean hasDynamicChildren() {
        return false;
    }

    @Override
    public void loadPlaylist(String parentId) {
    }
}
