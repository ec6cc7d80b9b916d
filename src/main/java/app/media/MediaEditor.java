package app.media;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.IntentSender;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the library's browse nodes. A node serves its root list (rootId) and the lists of its
 * children by parent id; loaded track lists are cached per parent id, and every LoadCallback
 * hears each list the node loads.
 */
public abstract class MediaEditor {
    protected final String rootId;
    private final HashMap<String, List<MediaMetadataCompat>> cachedLists = new HashMap<>();
    private final List<LoadCallback> listeners = new ArrayList<>();
    /**
     * Bound to the main looper whatever thread builds the node, so the reload posted by invalidate
     * runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaEditor(String rootId) {
        this.rootId = rootId;
    }

    /**
     * The items of parentId, or null while they load; a load is started then and the node tells
     * its EditCallback when they are ready.
     */
    public List<MediaBrowserCompat.MediaItem> getChildItems(String parentId) {
        // The root loads through loadRoot. Null comes back meanwhile, and the caller waits for the
        // load to be reported.
        if (rootId.equals(parentId)) {
            List<MediaBrowserCompat.MediaItem> items = getRootItems();
            if (items == null) {
                loadRoot();
            }
            return items;
        }
        List<MediaBrowserCompat.MediaItem> items = getChildren(parentId);
        // Nodes without dynamic children return whatever getChildren gives and never start a load.
        if (items == null && hasDynamicChildren()) {
            loadPlaylist(parentId);
        }
        return items;
    }

    /**
     * The cached track list of parentId itself (not a copy), or null if it is not loaded.
     */
    public List<MediaMetadataCompat> getMetadataItems(String parentId) {
        return getPlaylistMetadata(parentId);
    }

    /**
     * Adds a listener; it hears every list the node loads from then on.
     */
    public void subscribe(LoadCallback callback) {
        // The same callback added twice hears each list twice.
        listeners.add(callback);
    }

    /**
     * Removes a listener; most callers detach a LoadCallback from the first line of its own onLoaded.
     */
    public void removeListener(LoadCallback callback) {
        // Removes one occurrence only.
        listeners.remove(callback);
    }

    /**
     * Drops the cached list of parentId and loads it again on the next turn of the main loop, so
     * a listener subscribed right after the call hears the load.
     */
    public void invalidate(String parentId) {
        // Removed at once, so getCachedList returns null for parentId until the posted reload
        // caches a new list.
        cachedLists.remove(parentId);
        mainHandler.post(() -> {
            if (rootId.equals(parentId)) {
                loadRoot();
            } else {
                loadPlaylist(parentId);
            }
        });
    }

    public boolean hasItems() {
        return getRootItems() != null;
    }

    public List<MediaBrowserCompat.MediaItem> getBrowseItems() {
        return getRootItems();
    }

    public void reload() {
        loadRoot();
    }

    /**
     * Starts observing the node's sources; nodes that follow a source override it.
     */
    public void register() {
    }

    /**
     * Ends every observation of the node.
     */
    public void unregister() {
        // Observation ends before release runs.
        unobserveAll();
        release();
    }

    /**
     * Stores the list of parentId and hands it to every listener.
     */
    protected void cacheMediaItems(List<MediaMetadataCompat> list, String nodeKey, String parentId) {
        // Stored before listeners run, so a listener reading the cache from onLoaded sees the new
        // list.
        cachedLists.put(parentId, list);
        // A copy is walked, so a listener may remove itself inside onLoaded without breaking the
        // loop. A listener added there hears only later loads.
        for (LoadCallback listener : new ArrayList<>(listeners)) {
            listener.onLoaded(list, nodeKey, parentId);
        }
    }

    protected List<MediaMetadataCompat> getCachedList(String parentId) {
        return cachedLists.get(parentId);
    }

    /**
     * Playable items whose media ids name nodeKey and parentId, so a queue can be built from them.
     */
    protected List<MediaBrowserCompat.MediaItem> buildMediaItems(List<MediaMetadataCompat> list, String nodeKey, String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat metadata : list) {
            // Each item is marked playable, not browsable.
            items.add(new MediaBrowserCompat.MediaItem(MediaQueryHandler.toDescription(metadata, nodeKey, parentId),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /**
     * Queries the music of the media store in the given order; the list comes back on the
     * calling thread.
     */
    protected static void queryMusic(ContentResolver resolver, String sortOrder, MediaQueryHandler.QueryCallback callback) {
        // Only rows flagged as music are returned. The selection has no placeholder, so no
        // arguments are passed.
        new MediaQueryHandler(resolver).query(new QueryArgs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaQueryHandler.projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, sortOrder), callback);
    }

    public abstract List<MediaBrowserCompat.MediaItem> getChildren(String parentId);

    public abstract List<MediaMetadataCompat> getPlaylistMetadata(String parentId);

    public abstract List<MediaBrowserCompat.MediaItem> getRootItems();

    public abstract boolean hasDynamicChildren();

    public abstract void loadRoot();

    public abstract void release();

    public abstract void unobserveAll();

    /**
     * Loads the children of parentId.
     */
    public abstract void loadPlaylist(String parentId);

    public interface LoadCallback {
        void onLoaded(List<MediaMetadataCompat> items, String nodeKey, String parentId);
    }

    /**
     * Watches the media store: changes arrive on the background handler and onChange() runs on
     * the ui handler.
     */
    public abstract static class MediaObserver extends ContentObserver {
        private final Handler uiHandler;

        public MediaObserver(Handler bgHandler, Handler uiHandler) {
            super(bgHandler);
            this.uiHandler = uiHandler;
        }

        @Override
        public void onChange(boolean selfChange) {
            // this::onChange picks the no-argument overload, so the post does not come back here.
            uiHandler.post(this::onChange);
        }

        public abstract void onChange();
    }

    /**
     * Completion of a library or database job; every method is a no-op until overridden.
     */
    public static class EditCallback {
        public void onSuccess() {
        }

        public void onError() {
        }

        public void onFailure() {
        }

        /**
         * The items of parentId have been loaded or have changed.
         */
        public void onNodeLoaded(String parentId) {
        }

        public void onPendingIntent(PendingIntent intent) {
        }

        public void requestPermission(IntentSender intentSender) {
        }

        public void onArtworkSaved(String fileId, String artUri) {
        }

        public void onUnreadable() {
        }

        public void onDone() {
        }
    }
}
