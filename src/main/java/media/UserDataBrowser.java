/*
 * Builds the node's lists in rebuild, which needs both the entries' current value and the
 * repository's _ALL_MUSIC_ list, and does nothing while either is null. register starts observing
 * both sources once, and either source firing calls rebuild. loadRoot rebuilds on demand, or
 * registers first if it is not observing yet. The full list is cached under rootId and a prefix of
 * it under singleId, each followed by onNodeLoaded.
 */
package media;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import app.equalizer.data.TrackEntry;
import app.media.MediaEditor;
import app.media.MusicRepository;

/**
 * Tracks picked and ordered by the user's data: the entries of a store query joined to the
 * repository's music by file id (entries of files not in the music are left out). singleId, if
 * any, serves the first singleSize of them. It is built again whenever the entries or the music change.
 */
abstract class UserDataBrowser extends MediaEditor {
    private final String singleId;
    /**
     * Package-visible so a subclass constructor can change it; Integer.MAX_VALUE makes the single
     * node carry the whole list.
     */
    int singleSize = 1;
    private final MediaEditor.EditCallback callback;
    private final MusicRepository musicRepo;
    private final LiveData<List<TrackEntry>> entries;
    /**
     * Both observers ignore what they are handed and rebuild from current values, so it does not
     * matter which source fired.
     */
    private final Observer<List<TrackEntry>> entriesObserver = list -> rebuild();
    private final MediaEditor.LoadCallback musicListener = (list, nodeKey, parentId) -> rebuild();
    private boolean observing = false;

    UserDataBrowser(String rootId, String singleId, MediaEditor.EditCallback callback,
                    MusicRepository musicRepo, LiveData<List<TrackEntry>> entries) {
        super(rootId);
        this.singleId = singleId;
        this.callback = callback;
        this.musicRepo = musicRepo;
        this.entries = entries;
    }

    private void rebuild() {
        List<TrackEntry> rows = entries.getValue();
        // _ALL_MUSIC_ only serves as a readiness check; the tracks themselves are looked up one
        // file id at a time below.
        List<MediaMetadataCompat> music = musicRepo.getMetadataItems("_ALL_MUSIC_");
        if (rows == null || music == null) {
            return;
        }
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        for (TrackEntry row : rows) {
            // Entries keep their store order; an entry whose file id the repository does not know
            // is skipped.
            MediaMetadataCompat metadata = musicRepo.getMetadata(row.fileId);
            if (metadata != null) {
                tracks.add(metadata);
            }
        }
        cacheMediaItems(tracks, rootId, rootId);
        callback.onNodeLoaded(rootId);
        if (singleId != null) {
            // Example: five tracks with singleSize 1 give a one-track list, and with
            // Integer.MAX_VALUE all five. The copy keeps the cached list separate from tracks.
            cacheMediaItems(new ArrayList<>(tracks.subList(0, Math.min(singleSize, tracks.size()))), singleId, singleId);
            callback.onNodeLoaded(singleId);
        }
    }

    private List<MediaBrowserCompat.MediaItem> itemsOf(String parentId) {
        List<MediaMetadataCompat> tracks = getCachedList(parentId);
        return tracks == null ? null : buildMediaItems(tracks, parentId, parentId);
    }

    @Override
    public void register() {
        if (!observing) {
            observing = true;
            // observeForever has no lifecycle owner, so the observer stays attached until
            // unobserveAll removes it; LiveData requires this call on the main thread.
            entries.observeForever(entriesObserver);
            musicRepo.subscribe(musicListener);
        }
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getChildren(String parentId) {
        // Only the single node answers here; the root's own tracks come through getRootItems.
        return parentId.equals(singleId) ? itemsOf(parentId) : new ArrayList<>();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylistMetadata(String parentId) {
        return getCachedList(parentId);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        return itemsOf(rootId);
    }

    @Override
    public boolean hasDynamicChildren() {
        return true;
    }

    @Override
    public void loadRoot() {
        if (observing) {
            rebuild();
        } else {
            // observeForever delivers a value the entries already hold, which runs rebuild, so
            // this path needs no explicit rebuild.
            register();
        }
    }

    @Override
    public void loadPlaylist(String parentId) {
        loadRoot();
    }

    @Override
    public void unobserveAll() {
        if (observing) {
            // Cleared together with the removals, so a later register or loadRoot attaches both
            // observers again.
            observing = false;
            entries.removeObserver(entriesObserver);
            musicRepo.removeListener(musicListener);
        }
    }

    @Override
    public void release() {
    }
}
