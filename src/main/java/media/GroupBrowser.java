/*
 * Splits each media-store query result into groups keyed by the subclass's groupKey, keeping query
 * order. Each group becomes one browsable root item, and its tracks become that group's children.
 * onMusicLoaded rebuilds groups and root items and reports the root, then republishes every group
 * that loadPlaylist has asked for. Until the first query finishes, getChildren and
 * getPlaylistMetadata return null, and loadPlaylist starts the query.
 */
package media;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.media.MediaEditor;
import app.media.MediaQueryHandler;

/**
 * Groups the music into browsable items (root rootId) whose ids are the group keys; the tracks
 * of a group are the children of its key under childKey. Groups and tracks keep the query order.
 */
abstract class GroupBrowser extends StoreBrowser {
    private final String childKey;
    /**
     * Null until the first query finishes; after that it is replaced whole on each reload.
     */
    private LinkedHashMap<String, List<MediaMetadataCompat>> groups;
    private List<MediaBrowserCompat.MediaItem> rootItems;
    // groups whose children were asked for; they are handed out again on every load
    private final HashSet<String> requested = new HashSet<>();

    GroupBrowser(String rootId, String childKey, String sortOrder, ContentResolver resolver, MediaEditor.EditCallback callback) {
        super(rootId, sortOrder, resolver, callback);
        this.childKey = childKey;
    }

    abstract String groupKey(MediaMetadataCompat metadata);

    /**
     * Title and subtitle of a group.
     */
    abstract MediaDescriptionCompat.Builder describeGroup(List<MediaMetadataCompat> tracks);

    /**
     * An unknown group gives an empty list instead of null, so a group that vanished after a
     * reload publishes no tracks instead of failing.
     */
    private List<MediaMetadataCompat> tracksOf(String parentId) {
        List<MediaMetadataCompat> tracks = groups.get(parentId);
        return tracks == null ? new ArrayList<>() : tracks;
    }

    private void publish(String parentId) {
        cacheMediaItems(tracksOf(parentId), childKey, parentId);
        callback.onNodeLoaded(parentId);
    }

    @Override
    void onMusicLoaded(List<MediaMetadataCompat> list) {
        LinkedHashMap<String, List<MediaMetadataCompat>> grouped = new LinkedHashMap<>();
        for (MediaMetadataCompat metadata : list) {
            // Example: tracks with album ids A, B, A in query order give A → [first, third] and B
            // → [second], and A comes first because LinkedHashMap keeps first-insertion order.
            grouped.computeIfAbsent(groupKey(metadata), key -> new ArrayList<>()).add(metadata);
        }
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (Map.Entry<String, List<MediaMetadataCompat>> group : grouped.entrySet()) {
            // Title, subtitle and icon come from the group's first track in query order, which,
            // under the album sort, is its lowest track number.
            MediaDescriptionCompat description = describeGroup(group.getValue())
                    .setMediaId(group.getKey())
                    .setIconUri(MediaQueryHandler.getAlbumArtUriFromMetadata(group.getValue().get(0)))
                    .setExtras(new Bundle())
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // The new data is in place before the callbacks run, so handlers of onNodeLoaded read the
        // reloaded groups.
        groups = grouped;
        rootItems = items;
        callback.onNodeLoaded(rootId);
        // Requested keys are never removed, so each reload republishes every group asked for so
        // far, including ones that are now empty.
        for (String parentId : requested) {
            publish(parentId);
        }
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getChildren(String parentId) {
        return groups == null ? null : buildMediaItems(tracksOf(parentId), childKey, parentId);
    }

    @Override
    public List<MediaMetadataCompat> getPlaylistMetadata(String parentId) {
        return groups == null ? null : groups.get(parentId);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        return rootItems;
    }

    @Override
    public boolean hasDynamicChildren() {
        return true;
    }

    @Override
    public void loadPlaylist(String parentId) {
        // The key is remembered even while groups is null, so the group is published once the
        // query started by loadRoot finishes.
        requested.add(parentId);
        if (groups != null) {
            publish(parentId);
        } else {
            loadRoot();
        }
    }
}
