package com.nornerel.rmusicplayer.mediaservice;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaEditor;

/**
 * The app's media browser service: it serves the nodes of the music library. A subscription's
 * MEDIA_ID_KEY option names the node (default: the parent id itself) and the parent id names
 * the list within it; clients hear when a list changes. Its session plays music through a
 * PlaybackController, made once the user data has loaded (plays and favorites need it).
 */
public class AudioMediaService extends MediaBrowserServiceCompat {
    public static final String MEDIA_ID_KEY = "media_id_key";

    MusicLibraryManager library;
    private MediaSessionCompat session;
    private PlaybackController playback;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "AudioMediaService");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        setSessionToken(session.getSessionToken());

        library = new MusicLibraryManager(getApplication(), new MediaEditor.EditCallback() {
            @Override
            public void onNodeLoaded(String parentId) {
                notifyChildrenChanged(parentId);
            }
        });
        library.startObserving();
        library.setLoadedListener(() -> playback = new PlaybackController(this, session, library));
    }

    @Override
    public void onDestroy() {
        library.stopObserving();
        if (playback != null) {
            playback.release();
        }
        session.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot("_ALL_MUSIC_", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        onLoadChildren(parentId, result, null);
    }

    /**
     * A list that is still loading is sent when its node reports it loaded (notifyChildrenChanged
     * asks again).
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result,
                               @Nullable Bundle options) {
        String nodeKey = options == null ? parentId : options.getString(MEDIA_ID_KEY, parentId);
        if (!library.hasNode(nodeKey)) {
            result.sendResult(new ArrayList<>());
            return;
        }
        List<MediaBrowserCompat.MediaItem> items = library.getChildren(nodeKey, parentId);
        if (items == null) {
            result.detach();
        } else {
            result.sendResult(items);
        }
    }
}
