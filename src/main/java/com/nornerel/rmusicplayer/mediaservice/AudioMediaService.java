package com.nornerel.rmusicplayer.mediaservice;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.nornerel.rmusicplayer.mediaservice.playback.EqualizerStateManager;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaEditor;

/**
 * The app's media browser service: it serves the nodes of the music library. A subscription's
 * MEDIA_ID_KEY option names the node (default: the parent id itself) and the parent id names
 * the list within it; clients hear when a list changes. Its session plays music through a
 * PlaybackController, made once the user data has loaded (plays and favorites need it). It also
 * runs the library's playlist and media jobs and the equalizer's actions as custom actions
 * (README.md lists them).
 */
public class AudioMediaService extends MediaBrowserServiceCompat {
    public static final String MEDIA_ID_KEY = "media_id_key";

    // custom actions
    public static final String CREATE_PLAYLIST_ACTION = "create_playlist_action";
    public static final String ADD_TO_PLAYLIST_ACTION = "add_to_playlist_action";
    public static final String RENAME_PLAYLIST_ACTION = "rename_playlist_action";
    public static final String DELETE_PLAYLISTS_ACTION = "delete_playlists_action";
    public static final String MOVE_PLAYLIST_ITEM_ACTION = "move_playlist_item_action";
    public static final String DELETE_MEDIA_ACTION = "delete_media_action";
    public static final String EDIT_MEDIA_ACTION = "edit_media_action";

    // their extras; media ids are MediaStore ids, under the key of EditMusicActivity's bundle
    public static final String MEDIA_IDS_KEY = "action_key_music_list";
    public static final String PLAYLIST_NAME_KEY = "playlist_name_key";
    public static final String PLAYLIST_ID_KEY = "playlist_id_key";
    public static final String PLAYLIST_IDS_KEY = "playlist_ids_key";
    public static final String FROM_POSITION_KEY = "from_position_key";
    public static final String TO_POSITION_KEY = "to_position_key";

    // their result bundle
    public static final String PENDING_INTENT_KEY = "pending_intent_key";
    public static final String INTENT_SENDER_KEY = "intent_sender_key";
    public static final String ARTWORK_URI_KEY = "artwork_uri_key";
    public static final String UNREADABLE_KEY = "unreadable_key";

    MusicLibraryManager library;
    private MediaSessionCompat session;
    private PlaybackController playback;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "AudioMediaService");
        // MediaControllerCompat refuses addQueueItem and removeQueueItem unless the session sets
        // this flag; enqueueing from a list's selection depends on it.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Clients connect through this token, so it is set in onCreate, before any of them binds.
        setSessionToken(session.getSessionToken());

        library = new MusicLibraryManager(getApplication(), new MediaEditor.EditCallback() {
            @Override
            public void onNodeLoaded(String parentId) {
                // Subscribed clients load the list again, which answers a request left detached in
                // onLoadChildren.
                notifyChildrenChanged(parentId);
            }
        });
        library.startObserving();
        // Until the user data loads, playback is null: the session has no callback and equalizer
        // actions answer with an error.
        library.setLoadedListener(() -> playback = new PlaybackController(this, session, library));
    }

    /**
     * Runs the API 30 tag edit that EditMusicActivity hands back once the user has granted write
     * access.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service, so only a real edit request is
        // run.
        if (intent != null && intent.getBooleanExtra("edit_media_api_30_action", false)) {
            Bundle tags = intent.getBundleExtra("action_key_api30_media_bundle");
            // The media ids travel inside the tags bundle; with a null result nothing is answered,
            // but the nodes still refresh.
            library.editMediaApi30(tags.getStringArrayList(MEDIA_IDS_KEY), tags, new MediaJobCallback(null));
        }
        return super.onStartCommand(intent, flags, startId);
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
        // Every client gets the same root; the package and hints are not checked.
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
        // Without options, or without the key in them, the parent id is its own node.
        String nodeKey = options == null ? parentId : options.getString(MEDIA_ID_KEY, parentId);
        if (!library.hasNode(nodeKey)) {
            // An unknown node answers with an empty list, so the client is not left waiting.
            result.sendResult(new ArrayList<>());
            return;
        }
        List<MediaBrowserCompat.MediaItem> items = library.getChildren(nodeKey, parentId);
        if (items == null) {
            // Null means the list is still loading; the client waits until notifyChildrenChanged
            // brings a second request.
            result.detach();
        } else {
            result.sendResult(items);
        }
    }

    /**
     * Jobs answer later (some at once), so the result is detached first.
     */
    @Override
    public void onCustomAction(@NonNull String action, Bundle extras, @NonNull Result<Bundle> result) {
        // A Result must be detached or answered before this method returns; detaching first lets
        // every branch answer now or later.
        result.detach();
        switch (action) {
            case CREATE_PLAYLIST_ACTION:
                library.queueCreatePlaylist(extras.getString(PLAYLIST_NAME_KEY), extras.getStringArrayList(MEDIA_IDS_KEY),
                        new JobCallback(result));
                break;
            case ADD_TO_PLAYLIST_ACTION:
                library.queueAddToPlaylist(extras.getStringArrayList(MEDIA_IDS_KEY), extras.getString(PLAYLIST_ID_KEY),
                        new JobCallback(result));
                break;
            case RENAME_PLAYLIST_ACTION:
                library.renamePlaylist(extras.getString(PLAYLIST_NAME_KEY), extras.getString(PLAYLIST_ID_KEY),
                        new JobCallback(result));
                break;
            case DELETE_PLAYLISTS_ACTION:
                library.deletePlaylists(extras.getStringArrayList(PLAYLIST_IDS_KEY), new JobCallback(result));
                break;
            case MOVE_PLAYLIST_ITEM_ACTION:
                // The move has no callback: the loaded playlist changes at once and is saved after.
                library.movePlaylistItem(extras.getString(PLAYLIST_ID_KEY), extras.getInt(FROM_POSITION_KEY),
                        extras.getInt(TO_POSITION_KEY));
                result.sendResult(null);
                break;
            case DELETE_MEDIA_ACTION:
                library.deleteMedia(extras.getStringArrayList(MEDIA_IDS_KEY), new MediaJobCallback(result));
                break;
            case EDIT_MEDIA_ACTION:
                // The bundle EditMusicActivity returns (arg_edit_media_bundle); API 30 comes through
                // onStartCommand.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    library.editMediaApi29(extras.getStringArrayList(MEDIA_IDS_KEY), extras, new MediaJobCallback(result));
                } else {
                    library.editMedia(extras.getStringArrayList(MEDIA_IDS_KEY), extras, new MediaJobCallback(result));
                }
                break;
            case EqualizerStateManager.GET_EQ_STATE_ACTION:
            case EqualizerStateManager.SET_EQ_PRESET_ACTION:
            case EqualizerStateManager.SET_BAND_LEVEL_ACTION:
            case EqualizerStateManager.SET_BASS_BOOST_STRENGTH_ACTION:
            case EqualizerStateManager.GET_EQ_PROFILES_ACTION:
            case EqualizerStateManager.SAVE_EQ_PROFILE_ACTION:
                // The equalizer is on the player's audio session, there once playback is.
                if (playback == null) {
                    // Before playback exists there is no audio session to report on.
                    result.sendError(null);
                } else {
                    playback.getEqualizer().onCustomAction(action, extras, result);
                }
                break;
            default:
                // An unknown action answers with an error rather than leaving the client waiting.
                result.sendError(null);
        }
    }

    /**
     * Answers a custom action (none for a job an intent started): success sends the result
     * bundle and an error sends an error; a pending intent or a permission request goes back in
     * the result bundle for the UI to launch.
     */
    private static class JobCallback extends MediaEditor.EditCallback {
        private final Result<Bundle> result;
        /**
         * One bundle for the whole job: keys put by earlier callbacks, such as the artwork URI, go
         * out with the final answer.
         */
        final Bundle reply = new Bundle();

        JobCallback(Result<Bundle> result) {
            this.result = result;
        }

        void send(boolean success) {
            // A job started by an intent has no client to answer.
            if (result == null) {
                return;
            }
            if (success) {
                result.sendResult(reply);
            } else {
                result.sendError(reply);
            }
        }

        @Override
        public void onSuccess() {
            send(true);
        }

        @Override
        public void onError() {
            send(false);
        }

        @Override
        public void onFailure() {
            send(false);
        }

        @Override
        public void onUnreadable() {
            // The client tells an unreadable file from other errors by this key in the error
            // bundle.
            reply.putBoolean(UNREADABLE_KEY, true);
            send(false);
        }

        @Override
        public void onPendingIntent(PendingIntent intent) {
            reply.putParcelable(PENDING_INTENT_KEY, intent);
            // Sent as success so the UI finds the intent in the result bundle and launches it.
            send(true);
        }

        @Override
        public void requestPermission(IntentSender intentSender) {
            reply.putParcelable(INTENT_SENDER_KEY, intentSender);
            send(true);
        }
    }

    /**
     * A tag edit or delete: the library takes the saved artwork and reloads when it is done.
     */
    private class MediaJobCallback extends JobCallback {
        MediaJobCallback(Result<Bundle> result) {
            super(result);
        }

        @Override
        public void onArtworkSaved(String fileId, String artUri) {
            // The saved artwork becomes the file's preferred art, and its URI goes back with the
            // answer.
            library.setPreferredAlbumArt(fileId, artUri);
            reply.putString(ARTWORK_URI_KEY, artUri);
        }

        @Override
        public void onDone() {
            library.refreshNodes(false);
        }

        @Override
        public void onSuccess() {
            library.refreshNodes(true);
            super.onSuccess();
        }
    }
}
