package com.nornerel.rmusicplayer.data.appdatabase;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import app.equalizer.data.TrackDao;
import app.equalizer.data.TrackEntry;

/**
 * The user's data per track file (plays, favorite, last played, preferred art). Writes run on the
 * database's executor; completions come back on the main thread.
 */
public class MetadataStore {
    private final TrackDao trackDao;
    private final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MetadataStore(Application application) {
        AppDatabase database = AppDatabase.getInstance(application);
        trackDao = database.trackDao();
        // The database's single-thread executor: these writes run in call order, after any write
        // queued earlier by PlaylistStore.
        executor = database.getQueryExecutor();
    }

    /**
     * Each value is a new map keyed by file id, which the caller may change.
     */
    public LiveData<HashMap<String, TrackEntry>> getMetadataMap() {
        // Rebuilt on every change to the table; fileId is the primary key, so no entry overwrites
        // another.
        return Transformations.map(trackDao.observeAll(), tracks -> {
            HashMap<String, TrackEntry> map = new HashMap<>();
            for (TrackEntry track : tracks) {
                map.put(track.fileId, track);
            }
            return map;
        });
    }

    /**
     * The favorite tracks.
     */
    public LiveData<List<TrackEntry>> getFavorites() {
        return trackDao.observeFavorites();
    }

    /**
     * The played tracks, most played first.
     */
    public LiveData<List<TrackEntry>> getMostPlayed() {
        return trackDao.observeMostPlayed();
    }

    /**
     * The played tracks, last played first.
     */
    public LiveData<List<TrackEntry>> getRecentlyPlayed() {
        return trackDao.observeRecent();
    }

    public void insertAll(List<TrackEntry> tracks, Runnable onDone) {
        executor.execute(() -> {
            trackDao.insertAll(tracks);
            // onDone is posted to the main thread only after insertAll returns; if insertAll
            // throws, it is never posted.
            mainHandler.post(onDone);
        });
    }

    public void insert(TrackEntry track) {
        // No completion is reported for this, update or deleteByIds.
        executor.execute(() -> trackDao.insertOne(track));
    }

    public void update(TrackEntry track) {
        executor.execute(() -> trackDao.updateOne(track));
    }

    public void deleteByIds(List<String> fileIds) {
        executor.execute(() -> trackDao.deleteByKeys(fileIds));
    }
}
