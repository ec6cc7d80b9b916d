/*
 * Keeps the app's browse tree of music nodes and each track's user data (favorite flag, play
 * count, last play time, playback position, preferred album art) in step with the device's media
 * store. The constructor builds the nodes, some shared under several keys, then waits for the
 * first metadata map from the store. Once it arrives, a background album-art handler is set up and
 * all music is reloaded, then synced against the stored entries. The `loaded` flag turns true only
 * when that sync ends, so playlist additions or creations asked for earlier wait in pendingAction
 * until then. Between startObserving and stopObserving, a content observer on external audio
 * starts the same reload whenever the media store changes.
 */
package com.nornerel.rmusicplayer.mediaservice;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.nornerel.rmusicplayer.data.appdatabase.MetadataStore;
import com.nornerel.rmusicplayer.data.appdatabase.PlaylistStore;

import app.equalizer.data.PlaylistEntry;
import app.equalizer.data.TrackEntry;

import media.AlbumArtHandler;
import media.AlbumBrowser;
import media.ArtistBrowser;
import media.FavoritesBrowser;
import media.FolderBrowser;
import app.media.MediaEditor;
import app.media.MediaQueryHandler;
import media.MostPlayedBrowser;
import app.media.MusicRepository;
import app.media.PlaylistBrowser;
import media.RecentlyAddedBrowser;
import media.RecentlyPlayedBrowser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicLibraryManager
{
    private final MetadataStore metadataStore;
    private final LiveData<HashMap<String, TrackEntry>> metadataLiveData;
    private final ContentResolver contentResolver;
    /**
     * Node key to the MediaEditor serving it; several keys share one instance (folder, artist,
     * album and playlist each have a _BROWSABLE_ and a _BY_ key, most-played and recently-played
     * have two keys each), so a change to one node shows under every key that maps to it.
     */
    private HashMap<String, MediaEditor> browseNodes;
    /**
     * Per-file user data keyed by file id. It stays null until the metadata store first emits, and
     * isLoaded reports exactly that. recordPlay, setFavorite, setPlaybackPosition and
     * setPreferredAlbumArt read it without a null check, so they must only be called once it is
     * set.
     */
    private HashMap<String, TrackEntry> metadataMap;
    private LibraryObserver libraryObserver;
    private Looper observerLooper;
    /**
     * Valid art uris that arrive before loading finishes; applied and cleared once the library
     * sync completes.
     */
    private HashSet<String> pendingValidArtUris = null;

    // lifecycle flags
    private boolean loaded = false;
    /**
     * Turns true only in applyPreferredAlbumArt, after invalid preferred art has been cleared and
     * the nodes refreshed; isUserDataSynced exposes it.
     */
    private boolean userDataSynced = false;

    /**
     * One-shot: the constructor's observer calls it on the first metadata emission and then drops
     * it, so a listener set later is never called.
     */
    private LoadedListener loadedListener;

    /**
     * A single slot for a playlist operation asked for before `loaded`; the latest request
     * replaces any earlier one. syncMetadata or onUserDataStored runs it once loading ends, and
     * the run* helpers clear it afterwards.
     */
    private PendingAction pendingAction;
    /**
     * One-shot: cleared as soon as onArtReady has delivered a result to it.
     */
    private AlbumArtCallback albumArtCallback;

    private final PlaylistStore playlistStore;
    private final LiveData<List<PlaylistEntry>> playlistLiveData;
    /**
     * The same callback is handed to every node, and getChildren uses it to announce a parent once
     * user data first arrives.
     */
    private MediaEditor.EditCallback loadCallback;

    /**
     * Builds the stores and the nodes and starts the first load of the repository, folder, artist
     * and album nodes; the playlist, favorites, most-played and recently-played nodes take the
     * shared musicRepo, so they read tracks through the same repository instance.
     */
    MusicLibraryManager(Application app, MediaEditor.EditCallback loadCallback)
    {
        contentResolver = app.getContentResolver();
        metadataStore = new MetadataStore(app);
        playlistStore = new PlaylistStore(app);

        this.loadCallback = loadCallback;

        browseNodes = new HashMap<>();

        // create nodes
        final MusicRepository musicRepo
                = new MusicRepository(app.getContentResolver(), loadCallback);
        musicRepo.invalidate("_ALL_MUSIC_");

        final FolderBrowser folderBrowser = new FolderBrowser(app.getContentResolver(),
                loadCallback);
        folderBrowser.reload();

        final ArtistBrowser artistBrowser = new ArtistBrowser(app.getContentResolver(),
                loadCallback);
        artistBrowser.reload();

        final AlbumBrowser albumBrowser = new AlbumBrowser(app.getContentResolver(),
                loadCallback);
        albumBrowser.reload();

        final PlaylistBrowser playlistBrowser = new PlaylistBrowser(loadCallback,
                musicRepo,
                app);

        final FavoritesBrowser favoritesBrowser = new FavoritesBrowser(loadCallback,
                musicRepo,
                metadataStore);

        final MostPlayedBrowser mostPlayedBrowser = new MostPlayedBrowser(loadCallback,
                musicRepo,
                metadataStore);

        final RecentlyAddedBrowser recentlyAddedBrowser
                = new RecentlyAddedBrowser(app.getContentResolver(),
                loadCallback);

        final RecentlyPlayedBrowser recentlyPlayedBrowser
                = new RecentlyPlayedBrowser(loadCallback,
                musicRepo,
                metadataStore,
                app.getContentResolver());

        // put nodes into map
        browseNodes.put("_ALL_MUSIC_",
                musicRepo);
        browseNodes.put("_BROWSABLE_FOLDER_",
                folderBrowser);
        browseNodes.put("_BY_FOLDER_",
                folderBrowser);
        browseNodes.put("_BROWSABLE_ARTIST_",
                artistBrowser);
        browseNodes.put("_BY_ARTIST_",
                artistBrowser);
        browseNodes.put("_BROWSABLE_ALBUM_",
                albumBrowser);
        browseNodes.put("_BY_ALBUM_",
                albumBrowser);
        browseNodes.put("_BROWSABLE_PLAYLIST_",
                playlistBrowser);
        browseNodes.put("_BY_PLAYLIST_",
                playlistBrowser);
        browseNodes.put("_FAVORITES_",
                favoritesBrowser);
        browseNodes.put("_MOST_PLAYED_",
                mostPlayedBrowser);
        browseNodes.put("_SINGLE_MOST_PLAYED_",
                mostPlayedBrowser);
        browseNodes.put("_RECENTLY_ADDED_",
                recentlyAddedBrowser);
        browseNodes.put("_RECENTLY_PLAYED_",
                recentlyPlayedBrowser);
        browseNodes.put("_LAST_PLAYED_MUSIC_",
                recentlyPlayedBrowser);

        // Both LiveData objects are kept as fields because later code reads their current value or
        // observes them again.
        metadataLiveData = metadataStore.getMetadataMap();
        playlistLiveData = playlistStore.getPlaylistEntries();

        // Registered with observeForever, so it has no lifecycle owner; it removes itself on its
        // first call, so only the first emission starts the album-art pass and the music sync.
        metadataLiveData.observeForever(new Observer<HashMap<String, TrackEntry>>() {
            @Override
            public void onChanged(HashMap<String, TrackEntry> map) {
                metadataLiveData.removeObserver(this);

                // metadataMap must be set before refreshPreferredAlbumArt and reloadAllMusic,
                // since both read it and reloadAllMusic returns early while it is null; the music
                // loads afresh, as a media store change before this point was not followed.
                metadataMap = map;
                refreshPreferredAlbumArt();
                reloadAllMusic(true);

                // call listener
                if (loadedListener != null) {
                    // At this point isLoaded is true, but reloadAllMusic may still be waiting on
                    // the music load or the playlist data, so `loaded` can still be false.
                    loadedListener.onLoaded();
                    loadedListener = null;
                }
            }
        });
    }

    // helpers

    /**
     * Extract file_id values directly from metadata list.
     */
    private Set<String> collectFileIds(final List<MediaMetadataCompat> metadataList)
    {
        // Being a set, repeated file ids collapse into one; an item without a file id adds a null
        // element.
        final Set<String> fileIds = new HashSet<>();
        for (final MediaMetadataCompat m : metadataList) {
            fileIds.add(m.getString("_custom_metadata_file_id_"));
        }
        return fileIds;
    }

    /**
     * Writes favorite, play count, last play time, file id and preferred art into each item's
     * description extras, changing the given items in place and returning the same list. A null
     * list passes through, and items with no stored entry are left unchanged.
     */
    private static List<MediaBrowserCompat.MediaItem> applyUserData
            (List<MediaBrowserCompat.MediaItem> items,
             HashMap<String, TrackEntry> metadataMap)
    {
        if (items == null) {
            return null;
        }

        for (final MediaBrowserCompat.MediaItem item : items) {
            final String fileId = MediaQueryHandler.getFileId(item.getDescription());
            final TrackEntry entry = metadataMap.get(fileId);

            if (entry != null) {
                item.getDescription().getExtras().putBoolean("_is_favorite_key_", entry.favorite);
                item.getDescription().getExtras().putInt("_times_played_key_", entry.timesPlayed);

                if (entry.lastTimePlayed != null) {
                    item.getDescription().getExtras().putLong("_last_time_played_key_",
                            entry.lastTimePlayed.getTime());
                }
                // The file path extra is filled with the file id, the same key used to look up
                // metadataMap.
                item.getDescription().getExtras().putString("_file_path_key_", fileId);
                item.getDescription().getExtras().putString("_custom_metadata_preferred_album_art_",
                        entry.preferredAlbumArtUri);
            }
        }
        return items;
    }

    /**
     * Deferred form of queueAddToPlaylist, run through pendingAction; the slot is cleared
     * afterwards so that a later sync, which runs pendingAction again, does not repeat the
     * addition.
     */
    private void runAddToPlaylist(List<String> mediaIds,
                                  String playlistId,
                                  MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");

        if (playlistBrowser != null) {
            playlistBrowser.addTracksById(mediaIds,
                    playlistId,
                    callback);
        } else {
            callback.onError();
        }
        pendingAction = null;
    }

    /**
     * Deferred form of queueCreatePlaylist; it clears pendingAction for the same reason as
     * runAddToPlaylist.
     */
    private void runCreatePlaylist(String name,
                                   List<String> mediaIds,
                                   MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");

        if (playlistBrowser != null) {
            playlistBrowser.createPlaylist(name, mediaIds, callback);
        } else {
            callback.onError();
        }
        pendingAction = null;
    }

    /**
     * Runs once metadataStore.insertAll has stored the new entries. Pending art uris are checked
     * first so that the new entries take part, then `loaded` is set before the pending action
     * runs, since that action expects every id to be known. Finally the playlist rows rebuilt
     * under new file ids replace the stored ones.
     */
    private void onUserDataStored(List<PlaylistEntry> recreatedEntries)
    {
        // apply pending art uris if there were any
        if (pendingValidArtUris != null) {
            applyPreferredAlbumArt(pendingValidArtUris);
        }

        loaded = true;

        // run pending action if there was any
        if (pendingAction != null) {
            pendingAction.run();
        }

        // store the recreated playlist entries
        playlistStore.replaceAll(recreatedEntries,
                new ReloadCallback(this));
    }

    /**
     * Each call starts a new HandlerThread whose looper drives an AlbumArtHandler; results are
     * posted through a main-looper handler to the listener below. Every stored preferred art uri
     * is handed to the handler before the query message is sent.
     */
    private void refreshPreferredAlbumArt()
    {
        final HandlerThread thread
                = new HandlerThread("PreferredAlbumArtHandlerThread");
        thread.start();

        final Looper looper = thread.getLooper();
        final AlbumArtHandler.AlbumArtListener listener
                = new AlbumArtHandler.AlbumArtListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onArtReady(HashMap<String, String> map) {
                // Delivered at most once: the callback is cleared right after use, so it must be
                // set again for the next result.
                if (albumArtCallback != null) {
                    albumArtCallback.onResult(map);
                    albumArtCallback = null;
                }
            }

            @Override
            public void onValidArtUris(HashSet<String> artUris) {
                // apply now if loaded, otherwise keep them for later
                if (loaded) {
                    applyPreferredAlbumArt(artUris);
                } else {
                    // Only the latest set is kept until applyPreferredAlbumArt consumes it, either
                    // from syncMetadata's no-new-entries path or from onUserDataStored.
                    pendingValidArtUris = artUris;
                }
            }

            @Override
            public void onUrisReady(HashMap<String, Uri> map) {
            }
        };

        final AlbumArtHandler albumArtHandler
                = new AlbumArtHandler(looper,
                new Handler(Looper.getMainLooper()),
                listener,
                contentResolver);

        // get each file's preferred art uri from metadataMap and apply them
        final HashMap<String, String> preferredArtByFileId = new HashMap<>();
        // The map is keyed by each entry's own fileId, and entries with no preferred art are left
        // out.
        for (final Map.Entry<String, TrackEntry> e : metadataMap.entrySet()) {
            final TrackEntry entry = e.getValue();
            final String preferredArt = entry.preferredAlbumArtUri;
            if (preferredArt != null) {
                preferredArtByFileId.put(entry.fileId, preferredArt);
            }
        }
        albumArtHandler.applyPreferredArt(preferredArtByFileId);

        // query only valid ones
        albumArtHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Reconciles metadataMap with the scanned files. Example: stored {A, B}, scan {A, C}, with C
     * carrying legacy id B. C gets a new entry that copies B's data, each playlist row naming B is
     * rebuilt for C, and B is then dropped because it is not among the scanned ids, giving
     * toDelete [B] and newMetadata [C]. When new entries exist, the end of loading waits for the
     * insert to finish.
     */
    private void syncMetadata(final Set<String> allFileIds,
                              final List<MediaMetadataCompat> musicItems)
    {
        // nothing to sync
        if (musicItems.isEmpty()) {
            // An empty scan returns before the deletion step, so it never removes stored entries,
            // and pending art uris are not applied on this path.
            loaded = true;
            if (pendingAction != null) {
                pendingAction.run();
            }
            return;
        }
        // reloadAllMusic waits for this LiveData's first value before calling here; it supplies
        // the rows that get rebuilt for renamed files.
        final List<PlaylistEntry> playlistEntries = playlistLiveData.getValue();
        final List<String> toDelete = new ArrayList<>();
        final List<TrackEntry> newMetadata = new ArrayList<>();
        final List<PlaylistEntry> recreatedEntries = new ArrayList<>();

        // detect new/modified files and create relevant entries
        for (final MediaMetadataCompat metadata : musicItems) {
            final String fileId = metadata.getString("_custom_metadata_file_id_");
            // Only ids not yet in the map create entries; entries that already exist are left as
            // they are.
            if (!metadataMap.containsKey
                    (fileId)) {

                // carry over user data from the legacy file id
                final String legacyFileId
                        = metadata.getString("_custom_metadata_legacy_file_id_");
                // A file seen under a new file id inherits playback position, favorite, last played
                // time and play count from the entry stored under its legacy id, and each playlist row
                // that named the old id is recreated under the new one at the same position.
                final TrackEntry staleEntry = metadataMap.get(legacyFileId);

                final TrackEntry entry = new TrackEntry(fileId);
                if (staleEntry != null) {
                    entry.playbackPosition = staleEntry.playbackPosition;
                    entry.favorite = staleEntry.favorite;
                    entry.lastTimePlayed = staleEntry.lastTimePlayed;
                    entry.timesPlayed = staleEntry.timesPlayed;

                    // recreate recorded playlists too
                    if (playlistEntries != null) {
                        for (PlaylistEntry playlistEntry : playlistEntries) {
                            // Rows are matched against the legacy entry's stored fileId, and each
                            // rebuilt row keeps its old position in the playlist.
                            if (playlistEntry.musicFileId.equals(staleEntry.fileId)) {
                                final PlaylistEntry recreatedEntry
                                        = new PlaylistEntry(playlistEntry.playlistId,
                                        fileId);
                                recreatedEntry.position = playlistEntry.position;
                                recreatedEntries.add(recreatedEntry);
                            }
                        }
                    }
                }
                newMetadata.add(entry);
                // Added before the deletion pass; each new id comes from musicItems, so it is in
                // allFileIds and survives that pass.
                metadataMap.put(fileId, entry);
            }
        }

        // drop entries whose files no longer exist
        Iterator<Map.Entry<String, TrackEntry>> iterator = metadataMap.entrySet().iterator();
        // Iterator.remove lets entries be dropped from the map while iterating it without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry<String, TrackEntry> next = iterator.next();
            if (!allFileIds.contains(next.getKey())) {
                toDelete.add(next.getValue().fileId);
                iterator.remove();
            }
        }

        // delete stale entries
        if (!toDelete.isEmpty()) {
            metadataStore.deleteByIds(toDelete);
        }
        // store new entries, then finish loading
        if (!newMetadata.isEmpty()) {
            // Rows are rebuilt only while new entries are created, so recreatedEntries can be
            // non-empty only on this branch, which passes it on to onUserDataStored.
            metadataStore.insertAll(newMetadata,
                    () -> onUserDataStored(recreatedEntries));
        } else {
            // apply user data
            if (pendingValidArtUris != null) {
                // Same finishing order as onUserDataStored: art uris first, then `loaded`, then
                // the pending action.
                applyPreferredAlbumArt(pendingValidArtUris);
            }
            loaded = true;
            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }

    /**
     * With refreshGlobal, or when nothing is cached, the whole library is invalidated and loaded
     * again; otherwise the cached items are synced. Either way the sync waits for the playlist
     * LiveData's first value, because syncMetadata reads it to rebuild playlist rows. It returns
     * at once while metadataMap is null.
     */
    private void reloadAllMusic(final boolean refreshGlobal)
    {
        final MediaEditor allMusic = browseNodes.get("_ALL_MUSIC_");

        // nothing to reload yet
        if (allMusic == null || metadataMap == null) {
            return;
        }
        final List<MediaMetadataCompat> cachedItems =
                allMusic.getMetadataItems("_ALL_MUSIC_");

        if (cachedItems == null || refreshGlobal) {
            // invalidate and subscribe again
            allMusic.invalidate("_ALL_MUSIC_");

            allMusic.subscribe(new MediaEditor.LoadCallback() {
                @Override
                public void onLoaded(List<MediaMetadataCompat> metadata,
                                     String nodeKey,
                                     String parentId) {
                    // Detaches this callback, so the sync runs once.
                    allMusic.removeListener(this);
                    // If the playlists are not loaded yet, a self-removing observer defers the
                    // sync until their first emission.
                    if (playlistLiveData.getValue() == null) {
                        playlistLiveData.observeForever(new Observer<List<PlaylistEntry>>() {
                            @Override
                            public void onChanged(List<PlaylistEntry> playlistEntries) {
                                playlistLiveData.removeObserver(this);
                                syncMetadata(collectFileIds(metadata), metadata);
                            }
                        });
                    } else {
                        syncMetadata(collectFileIds(metadata), metadata);
                    }
                }
            });
        } else {
            // use the cached items
            if (playlistLiveData.getValue() == null) {
                playlistLiveData.observeForever(new Observer<List<PlaylistEntry>>() {
                    @Override
                    public void onChanged(List<PlaylistEntry> playlistEntries) {
                        playlistLiveData.removeObserver(this);
                        syncMetadata(collectFileIds(cachedItems), cachedItems);
                    }
                });
            } else {
                syncMetadata(collectFileIds(cachedItems), cachedItems);
            }
        }
    }

    /**
     * Clears each preferred art uri that is not in the valid set. The key already exists, so
     * setPreferredAlbumArt takes its update branch and never adds to the map during the iteration.
     * Entries with no preferred art are skipped. It then refreshes the nodes from the cache and
     * marks user data as synced.
     */
    private void applyPreferredAlbumArt(HashSet<String> validArtUris)
    {
        for (final Map.Entry<String, TrackEntry> e : metadataMap.entrySet()) {
            final TrackEntry entry = e.getValue();
            final String preferredArt = entry.preferredAlbumArtUri;

            // invalid preferred art file, reset it
            if (preferredArt != null && !validArtUris.contains(preferredArt)) {
                setPreferredAlbumArt(e.getKey(), null);
            }
        }

        // refresh mediaEditor nodes
        refreshNodes(false);

        // no need to sync user data anymore
        userDataSynced = true;
        pendingValidArtUris = null;
    }

    /**
     * Casts the _ALL_MUSIC_ node to MusicRepository and hands the deletion to it.
     */
    public void deleteMedia(List<String> mediaIds, MediaEditor.EditCallback callback)
    {
        ((MusicRepository) browseNodes.get("_ALL_MUSIC_"))
                .deleteTracks(mediaIds, callback);
    }

    /**
     * Removes several playlists; with no playlist node, the callback gets onError instead.
     */
    void deletePlaylists(List<String> playlistIds,
                         MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");
        if (playlistBrowser != null) {
            playlistBrowser.deletePlaylists(playlistIds, callback);
        } else {
            callback.onError();
        }
    }

    /**
     * Plain, Api29 and Api30 forms each call the matching MusicRepository method; the caller picks
     * which one to use.
     */
    void editMedia(List<String> mediaIds,
                   Bundle tags,
                   MediaEditor.EditCallback callback)
    {
        ((MusicRepository) browseNodes.get("_ALL_MUSIC_"))
                .editTracks(mediaIds, tags, callback);
    }

    void editMediaApi29(List<String> mediaIds,
                        Bundle tags,
                        MediaEditor.EditCallback callback)
    {
        ((MusicRepository) browseNodes.get("_ALL_MUSIC_"))
                .editTracksApi29(mediaIds, tags, callback);
    }

    void editMediaApi30(List<String> mediaIds,
                        Bundle tags,
                        MediaEditor.EditCallback callback)
    {
        ((MusicRepository) browseNodes.get("_ALL_MUSIC_"))
                .editTracksApi30(mediaIds, tags, callback);
    }

    /**
     * Stored playback position of a track.
     *
     * @param fileId stringId of a track
     * @return playback position or -1 if it is unknown
     */
    public long getPlaybackPosition(String fileId)
    {
        if (fileId == null) {
            return -1;
        }
        if (metadataMap == null) {
            return -1;
        }

        TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) {
            return -1;
        }

        return entry.playbackPosition;
    }

    /**
     * Returns null when no repository node is registered.
     */
    public MediaMetadataCompat getMetadata(final String fileId)
    {
        final MusicRepository musicRepo
                = (MusicRepository) browseNodes.get("_ALL_MUSIC_");
        if (musicRepo != null) {
            return musicRepo.getMetadata(fileId);
        }
        return null;
    }

    public MediaMetadataCompat getCachedMetadata(String mediaId)
    {
        final MusicRepository musicRepo
                = (MusicRepository) browseNodes.get("_ALL_MUSIC_");
        if (musicRepo != null) {
            return musicRepo.getCachedMetadata(mediaId);
        }
        return null;
    }

    /**
     * Returns the children of parentId from the given node.
     *
     * @param mediaId  to query
     * @param parentId to query
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(final String mediaId,
                                                          final String parentId)
    {
        // mediaId must be a key of browseNodes (hasNode checks this); the lookup is not
        // null-checked.
        final List<MediaBrowserCompat.MediaItem> items
                = browseNodes.get(mediaId).getChildItems(parentId);

        // check cached content
        final HashMap<String, TrackEntry> userData = metadataMap;

        if (userData != null) {
            return applyUserData(items, userData);
        } else {
            // user data not loaded yet, notify once it is
            metadataLiveData.observeForever(new Observer<HashMap<String, TrackEntry>>() {
                @Override
                public void onChanged(HashMap<String, TrackEntry> metadata) {
                    // Keeps the map if the constructor's observer already set it. A map set here
                    // does not start the album-art pass or the music sync.
                    if (metadataMap == null) {
                        metadataMap = metadata;
                    }
                    // Tells the node's load callback that this parent can be asked for again, this
                    // time with user data applied.
                    loadCallback.onNodeLoaded(parentId);
                    metadataLiveData.removeObserver(this);
                }
            });
            // Until user data exists, items go back without extras, and each such call adds
            // another observer.
            return items;
        }
    }

    /**
     * Returns the node's metadata as it stands, with no user data applied.
     */
    public List<MediaMetadataCompat> getMetadataList(final String mediaId,
                                                     final String parentId)
    {
        return browseNodes.get(mediaId).getMetadataItems(parentId);
    }

    public String getPreferredAlbumArt(final String fileId)
    {
        if (fileId == null) return null;
        if (metadataMap == null) return null;

        final TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) return null;

        return entry.preferredAlbumArtUri;
    }

    /**
     * Null for an unknown key or for a node that has no items yet.
     */
    List<MediaBrowserCompat.MediaItem> getCachedChildren(String parentId)
    {
        final MediaEditor node = browseNodes.get(parentId);

        if (node == null) {
            return null;
        }

        if (node.hasItems()) {
            return node.getBrowseItems();
        } else {
            return null;
        }
    }

    /**
     * Adds one to the play count and stamps the current time, inserting a new entry if the file
     * has none; for example an entry played 4 times becomes 5.
     */
    public void recordPlay(final String fileId)
    {
        if (fileId == null) {
            return;
        }
        final TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) {
            final TrackEntry newEntry = new TrackEntry(fileId);
            newEntry.timesPlayed++;
            newEntry.lastTimePlayed = Calendar.getInstance().getTime();

            metadataMap.put(fileId, newEntry);
            metadataStore.insert(newEntry);
        } else {
            entry.timesPlayed++;
            entry.lastTimePlayed = Calendar.getInstance().getTime();

            metadataStore.update(entry);
        }
    }

    /**
     * False for a null id, before user data loads, or when no entry exists.
     */
    public boolean isFavorite(final String fileId)
    {
        if (fileId == null) return false;
        if (metadataMap == null) return false;

        final TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) return false;

        return entry.favorite;
    }

    public void invalidateNode(final String mediaId, final String parentId)
    {
        browseNodes.get(mediaId).invalidate(parentId);
    }

    /**
     * Reloads only nodes that already hold items; empty nodes are left alone.
     */
    public void refreshIfStale(final String mediaId)
    {
        final MediaEditor node = browseNodes.get(mediaId);
        if (node.hasItems()) {
            node.reload();
        }
    }

    /**
     * Unlike the other playlist methods, it does not null-check the playlist node.
     */
    public void movePlaylistItem(String playlistId, int from, int to)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");

        playlistBrowser.movePlaylistItem(playlistId, from, to);
    }

    public boolean containsMediaId(final String mediaId)
    {
        final MusicRepository musicRepo
                = (MusicRepository) browseNodes.get("_ALL_MUSIC_");
        return musicRepo.containsMediaId(mediaId);
    }

    /**
     * Tracks metadataMap, not the `loaded` flag, so it can be true while the music sync is still
     * running.
     */
    boolean isLoaded()
    {
        return metadataMap != null;
    }

    boolean isUserDataSynced()
    {
        return userDataSynced;
    }

    /**
     * Acts at once through addTracksToPlaylist; unlike queueAddToPlaylist, it is never deferred.
     */
    void addToPlaylist(List<String> tracks,
                       String playlistId,
                       MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");
        if (playlistBrowser != null) {
            playlistBrowser.addTracksToPlaylist(tracks,
                    playlistId,
                    callback);
        } else {
            callback.onError();
        }
    }

    public void removeNodeListener(String mediaId, MediaEditor.LoadCallback callback)
    {
        final MediaEditor node = browseNodes.get(mediaId);
        node.removeListener(callback);
    }

    void renamePlaylist(String newName,
                        String playlistId,
                        MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");

        if (playlistBrowser != null) {
            playlistBrowser.renamePlaylist(playlistId,
                    newName,
                    callback);
        } else {
            callback.onError();
        }
    }

    /**
     * Same insert-or-update pattern as the other setters: metadataMap changes right away and the
     * store gets an insert for a new entry or an update otherwise.
     */
    public void setFavorite(boolean isFavorite, String fileId)
    {
        TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) {
            TrackEntry newEntry = new TrackEntry(fileId);
            newEntry.favorite = isFavorite;
            metadataMap.put(fileId, newEntry);

            metadataStore.insert(newEntry);
        } else {
            entry.favorite = isFavorite;
            metadataStore.update(entry);
        }
    }

    void setLoadedListener(LoadedListener listener)
    {
        loadedListener = listener;
    }

    /**
     * Stores the position for later reads through getPlaybackPosition.
     */
    public void setPlaybackPosition(final String fileId, final long position)
    {
        final TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) {
            final TrackEntry newEntry = new TrackEntry(fileId);
            newEntry.playbackPosition = position;

            metadataMap.put(fileId, newEntry);
            metadataStore.insert(newEntry);
        } else {
            entry.playbackPosition = position;
            metadataStore.update(entry);
        }
    }

    /**
     * A null preferredArtId clears the preference; applyPreferredAlbumArt relies on this for
     * invalid uris.
     */
    public void setPreferredAlbumArt(final String fileId, final String preferredArtId)
    {
        final TrackEntry entry = metadataMap.get(fileId);
        if (entry == null) {
            // file id hasn't been synced
            final TrackEntry newEntry = new TrackEntry(fileId);
            newEntry.preferredAlbumArtUri = preferredArtId;

            metadataMap.put(fileId, newEntry);
            metadataStore.insert(newEntry);
        } else {
            entry.preferredAlbumArtUri = preferredArtId;
            metadataStore.update(entry);
        }
    }

    void setAlbumArtCallback(AlbumArtCallback listener)
    {
        this.albumArtCallback = listener;
    }

    /**
     * The observer gets a handler on a new background thread and a handler on the calling thread,
     * so this must be called on a thread with a Looper. It watches external audio and its
     * descendant uris, then registers every node value, including shared ones.
     */
    void startObserving()
    {
        final HandlerThread handlerThread =
                new HandlerThread("MusicLibraryObserverThread");
        handlerThread.start();

        observerLooper = handlerThread.getLooper();

        libraryObserver = new LibraryObserver(new Handler(observerLooper),
                new Handler(),
                this);

        contentResolver.registerContentObserver
                (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        true,
                        libraryObserver);

        for (final MediaEditor node : browseNodes.values()) {
            node.register();
        }
    }

    /**
     * Must follow startObserving, which creates libraryObserver and observerLooper. quitSafely
     * lets messages already due finish before the thread ends.
     */
    void stopObserving()
    {
        for (final MediaEditor node : browseNodes.values()) {
            node.unregister();
        }
        contentResolver.unregisterContentObserver(libraryObserver);
        observerLooper.quitSafely();
    }

    /**
     * With force, music is loaded again and user data is applied in the load callback; otherwise
     * it is applied to the cached items at once. Both paths then reload the album, artist and
     * folder browse nodes so that they show the updated data.
     */
    public void refreshNodes(final boolean force)
    {
        final MediaEditor allMusic = browseNodes.get("_ALL_MUSIC_");
        // nothing to refresh yet
        if (allMusic == null || metadataMap == null) {
            return;
        }

        if (force) {
            // reload all music first, then apply user data
            allMusic.invalidate("_ALL_MUSIC_");
            allMusic.subscribe(new MediaEditor.LoadCallback() {
                @Override
                public void onLoaded(List<MediaMetadataCompat> cached,
                                     String nodeKey,
                                     String parentId) {

                    allMusic.removeListener(this);
                    // Runs once: removeListener has detached this callback.
                    AlbumArtHandler.applyUserDataTo(cached, metadataMap);

                    final MediaEditor artist
                            = browseNodes.get("_BROWSABLE_ARTIST_");
                    final MediaEditor album
                            = browseNodes.get("_BROWSABLE_ALBUM_");
                    final MediaEditor folder
                            = browseNodes.get("_BROWSABLE_FOLDER_");

                    if (album != null) {
                        album.reload();
                    }
                    if (artist != null) {
                        artist.reload();
                    }
                    if (folder != null) {
                        folder.reload();
                    }
                }
            });
        } else {
            // apply user data to the cached items
            AlbumArtHandler.applyUserDataTo(allMusic.getMetadataItems
                    ("_ALL_MUSIC_"), metadataMap);

            final MediaEditor artist
                    = browseNodes.get("_BROWSABLE_ARTIST_");
            final MediaEditor album
                    = browseNodes.get("_BROWSABLE_ALBUM_");
            final MediaEditor folder
                    = browseNodes.get("_BROWSABLE_FOLDER_");

            if (album != null) {
                album.reload();
            }
            if (artist != null) {
                artist.reload();
            }
            if (folder != null) {
                folder.reload();
            }
        }
    }

    /**
     * Subscribes to a node that must already exist; the key is not checked.
     */
    public void subscribeNode(final String mediaId, final MediaEditor.LoadCallback listener)
    {
        browseNodes.get(mediaId).subscribe(listener);
    }

    /**
     * Before `loaded`, the request waits in pendingAction (replacing any earlier one) because ids
     * may not be synced yet; after that, it goes to addTracksById at once.
     */
    void queueAddToPlaylist(final List<String> mediaIds,
                            final String playlistId,
                            final MediaEditor.EditCallback callback)
    {
        if (!loaded) { // wait and do it later
            pendingAction = () -> runAddToPlaylist
                    (mediaIds, playlistId, callback);
        } else { // we have all ids
            final PlaylistBrowser playlistBrowser = (PlaylistBrowser)
                    browseNodes.get("_BROWSABLE_PLAYLIST_");

            if (playlistBrowser != null) {
                playlistBrowser.addTracksById(mediaIds,
                        playlistId,
                        callback);
            } else {
                callback.onError();
            }
        }
    }

    // copy with the preferred album art set, or null if there is none
    public MediaMetadataCompat withPreferredAlbumArt(MediaMetadataCompat metadata)
    {
        final String preferredId = getPreferredAlbumArt
                (metadata.getString("_custom_metadata_file_id_"));
        if (preferredId != null) {
            // The Builder copies the metadata, so the original is left unchanged.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
            builder.putString("_custom_metadata_preferred_album_art_", preferredId);

            return builder.build();
        }
        return null;
    }

    boolean hasNode(String nodeKey)
    {
        return browseNodes.containsKey(nodeKey);
    }

    /**
     * Same deferral rule as queueAddToPlaylist, using createPlaylist.
     */
    void queueCreatePlaylist(String name,
                             List<String> mediaIds,
                             MediaEditor.EditCallback callback)
    {
        if (!loaded) { // not initialized
            // Shares pendingAction with queueAddToPlaylist, so either call replaces the other.
            pendingAction = () -> runCreatePlaylist(name, mediaIds, callback);
        } else { // we have all ids
            final PlaylistBrowser playlistBrowser = (PlaylistBrowser)
                    browseNodes.get("_BROWSABLE_PLAYLIST_");

            if (playlistBrowser != null) {
                playlistBrowser.createPlaylist(name,
                        mediaIds,
                        callback);
            } else {
                callback.onError();
            }
        }
    }

    /**
     * Removes a single playlist; with no playlist node, the callback gets onError instead.
     */
    void deletePlaylist(String playlistId, MediaEditor.EditCallback callback)
    {
        final PlaylistBrowser playlistBrowser
                = (PlaylistBrowser) browseNodes.get("_BROWSABLE_PLAYLIST_");
        if (playlistBrowser != null) {
            playlistBrowser.deletePlaylist(playlistId, callback);
        } else {
            callback.onError();
        }
    }

    /**
     * Assigned through lambdas in the queue methods.
     */
    public interface PendingAction
    {
        void run();
    }

    public interface LoadedListener
    {
        void onLoaded();
    }

    /**
     * Receives the map passed to the listener's onArtReady.
     */
    public interface AlbumArtCallback
    {
        void onResult(HashMap<String, String> fileIds);
    }

    // inner classes
    private static class LibraryObserver extends MediaEditor.MediaObserver
    {
        // prevent leaks
        WeakReference<MusicLibraryManager> manager;

        public LibraryObserver(Handler bgHandler, Handler uiHandler,
                               MusicLibraryManager manager)
        {
            super(bgHandler, uiHandler);
            // Held weakly, so the registered observer does not keep the manager alive.
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void onChange()
        {
            final MusicLibraryManager managerObj = manager.get();
            if (managerObj != null) {
                // Any change under the watched uri starts a full reload and sync; if the manager
                // has been collected, the change is ignored.
                managerObj.reloadAllMusic(true);
            }
        }
    }
}
