/*
 * Wraps the playlist DAOs. Reads pass straight through as LiveData. Every write goes through `run`
 * as one job on the database's query executor, which `AppDatabase` makes single-threaded, so jobs
 * run in the order they were submitted. A job that throws a `RuntimeException` is logged and
 * reports `onError` on the main thread; otherwise `onSuccess` is posted there. A new playlist
 * numbers its tracks from 1, and appended tracks continue after the playlist's last position.
 */
package com.nornerel.rmusicplayer.data.appdatabase;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.equalizer.data.PlaylistEntry;
import app.equalizer.data.PlaylistEntryDao;
import app.equalizer.data.TrackEntry;
import app.equalizer.data.UserPlaylist;
import app.equalizer.data.UserPlaylistDao;
import app.media.MediaEditor;
import app.res.ids.AppLogger;

/**
 * The user's playlists and their tracks. Jobs run on the database's executor and report onSuccess
 * or onError on the main thread.
 */
public class PlaylistStore {
    private final AppDatabase database;
    private final PlaylistEntryDao entryDao;
    private final UserPlaylistDao playlistDao;
    private final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PlaylistStore(Application application) {
        database = AppDatabase.getInstance(application);
        entryDao = database.playlistEntryDao();
        playlistDao = database.userPlaylistDao();
        executor = database.getQueryExecutor();
    }

    public LiveData<List<PlaylistEntry>> getPlaylistEntries() {
        return entryDao.getAll();
    }

    public LiveData<List<UserPlaylist>> observePlaylists() {
        return playlistDao.observeAll();
    }

    /**
     * The playlist's tracks in position order.
     */
    public LiveData<List<TrackEntry>> observeTracks(String playlistId) {
        // The id arrives as text. A non-numeric id throws `NumberFormatException` on the calling
        // thread, before any query.
        return entryDao.getPlaylistTracks(Long.parseLong(playlistId));
    }

    /**
     * Writes the entries, replacing those with the same playlist and file.
     */
    public void replaceAll(List<PlaylistEntry> entries, MediaEditor.EditCallback callback) {
        run(() -> entryDao.insertAll(entries), callback);
    }

    /**
     * Appends the files after the playlist's last position.
     */
    public void addTracks(long playlistId, List<String> fileIds, MediaEditor.EditCallback callback) {
        // The last position is read inside the job, so earlier queued writes are already applied,
        // but the read and the insert share no transaction. Example: last position 4, files [a, b]
        // gives a at 5 and b at 6.
        run(() -> entryDao.insert(toEntries(playlistId, fileIds, entryDao.getLastPosition(playlistId) + 1)), callback);
    }

    public void create(UserPlaylist playlist, List<String> fileIds, MediaEditor.EditCallback callback) {
        // The playlist row and its entries are written in one transaction, so either both are
        // stored or neither is.
        run(() -> database.runInTransaction(() -> {
            // The generated id is written back into the caller's object before the entries use it.
            playlist.id = playlistDao.insert(playlist);
            entryDao.insert(toEntries(playlist.id, fileIds, 1));
        }), callback);
    }

    public void rename(long playlistId, String name, MediaEditor.EditCallback callback) {
        run(() -> playlistDao.rename(playlistId, name), callback);
    }

    public void delete(UserPlaylist playlist, MediaEditor.EditCallback callback) {
        run(() -> playlistDao.delete(playlist), callback);
    }

    /**
     * Deletes the playlists with these ids.
     */
    public void deletePlaylists(List<Long> playlistIds, MediaEditor.EditCallback callback) {
        run(() -> playlistDao.deleteByIds(playlistIds), callback);
    }

    /**
     * Positions are consecutive from `firstPosition` in list order, for example 1, 2, 3 for three
     * files. An empty list gives no entries.
     */
    private static List<PlaylistEntry> toEntries(long playlistId, List<String> fileIds, int firstPosition) {
        List<PlaylistEntry> entries = new ArrayList<>();
        int position = firstPosition;
        for (String fileId : fileIds) {
            PlaylistEntry entry = new PlaylistEntry(playlistId, fileId);
            entry.position = position++;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The callback must not be null, since both outcomes post one of its methods.
     */
    private void run(Runnable job, MediaEditor.EditCallback callback) {
        executor.execute(() -> {
            try {
                job.run();
                mainHandler.post(callback::onSuccess);
            } catch (RuntimeException e) {
                AppLogger.logError(e);
                mainHandler.post(callback::onError);
            }
        });
    }
}
