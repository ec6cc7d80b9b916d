package app.media;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All the music of the media store (node _ALL_MUSIC_), ordered by title, with lookups by file id
 * and media id; it also runs the delete and tag edit jobs on tracks named by media id.
 */
public class MusicRepository extends MediaEditor {
    private final ContentResolver resolver;
    private final EditCallback callback;
    private final MediaQueryHandler queryHandler;
    // The loaded list and the positions in it of each file id and media id: the list's elements
    // may be replaced in place (with the user's data applied), so lookups read them from the list.
    private List<MediaMetadataCompat> music = new ArrayList<>();
    private HashMap<String, Integer> byFileId = new HashMap<>();
    private HashMap<String, Integer> byMediaId = new HashMap<>();

    public MusicRepository(ContentResolver resolver, EditCallback callback) {
        super("_ALL_MUSIC_");
        this.resolver = resolver;
        this.callback = callback;
        this.queryHandler = new MediaQueryHandler(resolver);
    }

    private void onMusicLoaded(List<MediaMetadataCompat> list) {
        // Built fresh and swapped in whole, so old indexes never point into the new list. For a
        // duplicate id the later position wins.
        HashMap<String, Integer> fileIds = new HashMap<>();
        HashMap<String, Integer> mediaIds = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            fileIds.put(list.get(i).getString("_custom_metadata_file_id_"), i);
            mediaIds.put(list.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), i);
        }
        // The fields are set before listeners are told, so lookups made from their callbacks see
        // the new list.
        music = list;
        byFileId = fileIds;
        byMediaId = mediaIds;
        cacheMediaItems(list, "_ALL_MUSIC_", "_ALL_MUSIC_");
        callback.onNodeLoaded("_ALL_MUSIC_");
    }

    private MediaMetadataCompat at(Integer index) {
        // null for an unknown id, and for every id before the first load.
        return index == null ? null : music.get(index);
    }

    private List<MediaMetadataCompat> findAll(List<String> mediaIds) {
        List<MediaMetadataCompat> list = new ArrayList<>();
        for (String id : mediaIds) {
            // An unknown id adds null, so the result lines up with mediaIds one to one.
            list.add(at(byMediaId.get(id)));
        }
        return list;
    }

    public MediaMetadataCompat getMetadata(String fileId) {
        return at(byFileId.get(fileId));
    }

    public MediaMetadataCompat getCachedMetadata(String mediaId) {
        return at(byMediaId.get(mediaId));
    }

    public boolean containsMediaId(String mediaId) {
        return byMediaId.containsKey(mediaId);
    }

    /**
     * Deletes the tracks.
     */
    public void deleteTracks(List<String> mediaIds, EditCallback callback) {
        // The job reports to the callback passed here, not to the node's own callback.
        queryHandler.deleteTracks(findAll(mediaIds), callback);
    }

    /**
     * Writes the tags to the tracks (before Android Q).
     */
    public void editTracks(List<String> mediaIds, Bundle tags, EditCallback callback) {
        queryHandler.editTracks(findAll(mediaIds), tags, callback);
    }

    /**
     * Writes the tags to the tracks on Android Q.
     */
    public void editTracksApi29(List<String> mediaIds, Bundle tags, EditCallback callback) {
        queryHandler.editTracksApi29(findAll(mediaIds), tags, callback);
    }

    /**
     * Writes the tags to the tracks on Android R and later.
     */
    public void editTracksApi30(List<String> mediaIds, Bundle tags, EditCallback callback) {
        queryHandler.editTracksApi30(findAll(mediaIds), tags, callback);
    }

    /**
     * The node has no lists under other parents.
     */
    @Override
    public List<MediaBrowserCompat.MediaItem> getChildren(String parentId) {
        // Empty, never null, and hasDynamicChildren is false, so getChildItems never starts a
        // child load.
        return new ArrayList<>();
    }

    @Override
    public List<MediaMetadataCompat> getPlaylistMetadata(String parentId) {
        return getCachedList(parentId);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        List<MediaMetadataCompat> list = getCachedList("_ALL_MUSIC_");
        return list == null ? null : buildMediaItems(list, "_ALL_MUSIC_", "_ALL_MUSIC_");
    }

    @Override
    public boolean hasDynamicChildren() {
        return false;
    }

    @Override
    public void loadRoot() {
        // Titles are ordered ignoring case.
        queryMusic(resolver, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE", new MediaQueryHandler.QueryCallback() {
            @Override
            public void onListLoaded(List<MediaMetadataCompat> mediaList) {
                onMusicLoaded(mediaList);
            }
        });
    }

    @Override
    public void release() {
    }

    @Override
    public void unobserveAll() {
    }

    @Override
    public void loadPlaylist(String parentId) {
    }
}
