package app.media;

import android.app.Application;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.equalizer.data.PlaylistEntry;
import app.equalizer.data.TrackEntry;
import app.equalizer.data.UserPlaylist;
import app.res.ids.AppLogger;

import com.nornerel.rmusicplayer.data.appdatabase.PlaylistStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Get playlist objects from DB and convert to Metadata for playback.
 */
public class PlaylistBrowser extends MediaEditor {
    private List<MediaBrowserCompat.MediaItem> browseItems;
    private LiveData<List<UserPlaylist>> playlistsLiveData = null;
    private HashMap<String, List<MediaMetadataCompat>> playlistSongs = new HashMap<>();
    private HashMap<String, LiveData<List<TrackEntry>>> songsLiveDataByPlaylist = new HashMap<>();
    private HashMap<String, Observer<List<TrackEntry>>> observersByPlaylist = new HashMap<>();
    private MediaEditor.EditCallback callback;
    private PlaylistStore database;
    private Observer<List<UserPlaylist>> playlistsObserver;
    private MusicRepository musicRepo;

    public PlaylistBrowser(MediaEditor.EditCallback callback, MusicRepository musicRepository, Application application) {
        super("_BROWSABLE_PLAYLIST_");
        this.musicRepo = musicRepository;
        this.callback = callback;
        this.database = new PlaylistStore(application);
        this.playlistsObserver = (list) -> this.onPlaylistsLoaded(list);
    }

    private List<MediaBrowserCompat.MediaItem> toMediaItems(List<UserPlaylist> data) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        if(data == null) {
            return items;
        }

        for(UserPlaylist playlist : data) {
            String id = String.valueOf(playlist.id);
            String name = playlist.name;
            Date date = playlist.createdDate;

            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(id)
                    .setTitle(name)
                    .setSubtitle(date.toString())
                    .build();

            items.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        return items;
    }

    private List<MediaMetadataCompat> orderSongsByMetadata(List<TrackEntry> entries, List<MediaMetadataCompat> metadatas) {
        // Returns null when either list is missing. rebuildPlaylist then leaves the cache
        // unchanged and sends no notification.
        if(metadatas == null || entries == null) {
            return null;
        }

        List<MediaMetadataCompat> ordered = new ArrayList<>();
        HashMap<String, MediaMetadataCompat> indexedSongs = indexById(metadatas);

        // Put playlist songs in order
        for(int i = 0; i < entries.size(); i++) {
            // Playlist entries refer to tracks by file id. Entries whose track is not in the
            // repository are dropped, so the result can be shorter than the playlist.
            MediaMetadataCompat song = indexedSongs.get(entries.get(i).fileId);

            if(song != null) {
                ordered.add(song);
            }
        }

        return ordered;
    }

    /**
     * Build the playlist's songs and notify
     * @param entries playlist entries in order
     * @param metadatas all tracks to pick from
     * @param parentId playlist id
     */
    private void rebuildPlaylist(List<TrackEntry> entries, List<MediaMetadataCompat> metadatas, String parentId) {
        List<MediaMetadataCompat> songs = this.orderSongsByMetadata(entries, metadatas);

        if(songs != null) {
            playlistSongs.put(parentId, songs);

            this.cacheMediaItems(songs, "_BY_PLAYLIST_", parentId);

            callback.onNodeLoaded(parentId);
        }
    }

    /**
     * Get file ids of tracks from their media ids
     * @param mediaIds of metadata from music repository
     * @return list of file ids of the tracks found
     */
    private List<String> resolveFileIds(List<String> mediaIds) {
        List<String> fileIds = new ArrayList<>();

        // Media ids with no matching track are skipped, so callers compare the result size against
        // the input size.
        for(String id : mediaIds) {
            MediaMetadataCompat track = musicRepo.getCachedMetadata(id);

            if(track != null) {
                fileIds.add(track.getString("_custom_metadata_file_id_"));
            }
        }

        return fileIds;
    }

    private HashMap<String, MediaMetadataCompat> indexById(List<MediaMetadataCompat> metadatas) {
        HashMap<String, MediaMetadataCompat> indexed = new HashMap<>();

        for(MediaMetadataCompat metadata : metadatas) {
            // When two tracks share a file id, the later one in the list replaces the earlier one.
            indexed.put(metadata.getString("_custom_metadata_file_id_"), metadata);
        }

        return indexed;
    }

    public void deletePlaylists(List<String> playlistIds, EditCallback callback) {
        List<Long> ids = new ArrayList<>();

        for(String id : playlistIds) {
            ids.add(Long.parseLong(id));
        }

        this.database.deletePlaylists(ids, callback);
    }

    /**
     * Moves a playlist song in the array and then updates database.
     * It rotates positions at the moment.
     */
    public void movePlaylistItem(final String playlistId, int from, int to) {
        List<MediaMetadataCompat> songs = this.playlistSongs.get(playlistId);

        if(songs == null || from < 0 || to < 0 || from >= songs.size() || to >= songs.size() || from == to) {
            return;
        }

        if(from < to) {
            // Moving forward rotates the range left by one, so the moved song lands at "to" and
            // the songs in between shift back one place. Moving backward rotates the range right.
            // The cached list is changed before the database is saved.
            Collections.rotate(songs.subList(from, to + 1), -1);
        } else {
            Collections.rotate(songs.subList(to, from + 1), 1);
        }

        List<PlaylistEntry> entries = new ArrayList<>();
        //1-based position
        int position = 1;
        long id = 0;

        for (MediaMetadataCompat song : songs) {
            String fileId = song.getString("_custom_metadata_file_id_");
            id = Long.parseLong(playlistId);

            PlaylistEntry entry = new PlaylistEntry(id, fileId);
            entry.position = position;

            entries.add(entry);
            position++;
        }

        this.database.replaceAll(entries, new EditCallback() {
            @Override
            public void onSuccess() {
                // After a successful save the playlist is rebuilt from the database. A failure is
                // logged, and the cached order goes back to the stored one.
                loadPlaylist(playlistId);
            }

            @Override
            public void onError() {
                AppLogger.logError(new Exception("Could not move playlist items"));
                refreshPlaylist(playlistId, songsLiveDataByPlaylist.get(playlistId).getValue());
            }
        });
    }

    public void addTracksToPlaylist(List<String> mediaIds, String playlistId, MediaEditor.EditCallback callback) {
        List<String> fileIds = resolveFileIds(mediaIds);

        // Fails when any media id has no track in the repository, and also when the list is empty,
        // so no partial adds happen.
        if(fileIds.isEmpty() || fileIds.size() != mediaIds.size()) {
            //Error
            callback.onError();
        } else {
            this.database.addTracks(Long.parseLong(playlistId), fileIds, callback);
        }
    }

    public void renamePlaylist(String playlistId, String name, EditCallback callback) {
        this.database.rename(Long.parseLong(playlistId), name, callback);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId) {
        if(playlistSongs == null) {
            return null;
        }

        List<MediaMetadataCompat> songs = playlistSongs.get(mediaId);

        if(songs == null) {
            return null;
        }

        return buildMediaItems(songs, "_BY_PLAYLIST_", mediaId);
    }

    @Override
    public List<MediaMetadataCompat> getPlaylistMetadata(String id) {
        return playlistSongs == null ? null : playlistSongs.get(id);
    }

    @Override
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        return browseItems;
    }

    @Override
    public boolean hasDynamicChildren() {
        return true;
    }

    /**
     * Observes all playlists and rebuilds the root items when they change.
     */
    @Override
    public void loadRoot() {
        playlistsLiveData = database.observePlaylists();
        playlistsLiveData.observeForever(playlistsObserver);

        //No value yet, so build once it arrives
        if(playlistsLiveData.getValue() == null) {
            //This is one time so remove when finished
            Observer<List<UserPlaylist>> tempObserver = new Observer<List<UserPlaylist>>() {
                @Override
                public void onChanged(List<UserPlaylist> data) {
                    browseItems = toMediaItems(data);
                    callback.onNodeLoaded("_BROWSABLE_PLAYLIST_");
                    playlistsLiveData.removeObserver(this);
                }
            };
            playlistsLiveData.observeForever(tempObserver);
        }
    }

    @Override
    public void release() {}

    @Override
    public void unobserveAll() {
        for (Map.Entry<String, LiveData<List<TrackEntry>>> entry : songsLiveDataByPlaylist.entrySet()) {
            String mediaId = entry.getKey();
            LiveData<List<TrackEntry>> liveData = entry.getValue();
            Observer<List<TrackEntry>> observer = observersByPlaylist.get(mediaId);

            if(liveData.hasObservers() && observer != null) {
                liveData.removeObserver(observer);
            }
        }

        if(playlistsLiveData != null && playlistsLiveData.hasObservers()) {
            if(playlistsObserver != null) {
                playlistsLiveData.removeObserver(playlistsObserver);
            }
        }
    }

    /**
     * Observes the tracks of a playlist and builds its song list.
     * If all music from the repository has been loaded the list is built right away,
     * otherwise the repository is loaded and the list is built when it becomes available.
     *
     * @param playlistId playlist id of its selected item
     */
    @Override
    public void loadPlaylist(final String playlistId) {
        LiveData<List<TrackEntry>> entries = songsLiveDataByPlaylist.get(playlistId);

        // Each playlist gets one live query and observer. They are cached so repeated loads do not
        // add observers, and unobserveAll removes them.
        if(entries == null) {
            entries = database.observeTracks(playlistId);
            Observer<List<TrackEntry>> observer = (data) -> this.refreshPlaylist(playlistId, data);

            entries.observeForever(observer);

            //Cache
            songsLiveDataByPlaylist.put(playlistId, entries);
            observersByPlaylist.put(playlistId, observer);
        }

        List<MediaMetadataCompat> repositorySongs = musicRepo.getMetadataItems("_ALL_MUSIC_");

        //Just retrieve the playlist if there are no values yet
        if(entries.getValue() == null){
            //This is one time so remove when finished
            Observer<List<TrackEntry>> tempObserver = new Observer<List<TrackEntry>>() {
                @Override
                public void onChanged(List<TrackEntry> data) {
                    List<MediaMetadataCompat> repositorySongs = musicRepo.getMetadataItems("_ALL_MUSIC_");

                    rebuildPlaylist(data, repositorySongs, playlistId);

                    songsLiveDataByPlaylist.get(playlistId).removeObserver(this);
                }
            };
            entries.observeForever(tempObserver);
        }

        //Repository hasn't been loaded yet, so load it and build the list once it has finished.
        //Remove load observer when done.
        if(repositorySongs == null) {
            //This is one time so remove when finished
            musicRepo.invalidate("_ALL_MUSIC_");

            musicRepo.subscribe(new LoadCallback() {
                @Override
                public void onLoaded(List<MediaMetadataCompat> metadataList, String nodeKey, String parentId) {
                    LiveData<List<TrackEntry>> liveData = songsLiveDataByPlaylist.get(playlistId);
                    List<TrackEntry> playlistRefs = liveData.getValue();

                    rebuildPlaylist(playlistRefs, metadataList, playlistId);

                    // The load callback unregisters itself so later repository loads do not
                    // rebuild this playlist again.
                    musicRepo.removeListener(this);
                }
            });
        }
    }

    /**
     * Handle live list of playlist data from DB
     */
    private void refreshPlaylist(String playlistId, List<TrackEntry> entries) {
        List<MediaMetadataCompat> repositorySongs = musicRepo.getMetadataItems("_ALL_MUSIC_");

        rebuildPlaylist(entries, repositorySongs, playlistId);
    }

    private void onPlaylistsLoaded(List<UserPlaylist> data) {
        browseItems = toMediaItems(data);
        callback.onNodeLoaded("_BROWSABLE_PLAYLIST_");
    }

    public void addTracksById(List<String> trackIds, String playlistId, MediaEditor.EditCallback callback) {
        List<String> fileIds = this.resolveFileIds(trackIds);

        if(fileIds.isEmpty() || fileIds.size() != trackIds.size()) {
            //Error
            callback.onError();
        } else {
            // Appended after the playlist's last position, so the playlist keeps its order.
            database.addTracks(Long.parseLong(playlistId), fileIds, callback);
        }
    }

    public void createPlaylist(String name, List<String> trackIds, EditCallback callback) {
        List<String> fileIds = this.resolveFileIds(trackIds);

        if(fileIds.isEmpty() || fileIds.size() != trackIds.size()) {
            //Error
            callback.onError();
        } else {
            UserPlaylist playlist = new UserPlaylist(name);
            this.database.create(playlist, fileIds, callback);
        }
    }

    public void deletePlaylist(String id, EditCallback callback) {
        // The playlist is built through the name constructor, then given the id the delete
        // matches.
        UserPlaylist playlist = new UserPlaylist(id);
        playlist.id = Long.parseLong(id);
        database.delete(playlist, callback);
    }
}
