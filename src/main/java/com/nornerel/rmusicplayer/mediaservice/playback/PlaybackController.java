package com.nornerel.rmusicplayer.mediaservice.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.nornerel.rmusicplayer.mediaservice.MusicLibraryManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the session's queue (a PlaybackQueue) with a MediaPlayer. It answers the session's
 * transport controls, queue commands and custom actions, and publishes the queue, the metadata,
 * the playback state and the favorite extras. The queue, its current item and the shuffle mode
 * are kept in SharedPreferences and come back when the service starts again; the library keeps
 * each track's position, where the track starts the next time. The equalizer works on its
 * player's audio session.
 */
public class PlaybackController extends MediaSessionCompat.Callback
        implements PlaybackQueue.QueueListener, MediaPlayer.OnCompletionListener {
    /**
     * Moves the queue item at FROM_INDEX_KEY to TO_INDEX_KEY (positions in the session's queue).
     */
    public static final String ACTION_MOVE_QUEUE_ITEM = "move_queue_item_controller_action";
    /**
     * Makes the tracks of MEDIA_IDS_KEY the queue; the current track stays current if it is among
     * them.
     */
    public static final String ACTION_REPLACE_QUEUE = "replace_queue_controller_action";
    /**
     * Makes the tracks of MEDIA_IDS_KEY the queue and plays it from its first track.
     */
    public static final String ACTION_RESET_QUEUE = "reset_queue_controller_action";
    public static final String FROM_INDEX_KEY = "action_from_index_key";
    public static final String TO_INDEX_KEY = "action_to_index_key";
    /**
     * An ArrayList of the tracks' media ids, as the library's items carry them.
     */
    public static final String MEDIA_IDS_KEY = "action_media_ids_key";

    private static final String PREFERENCES = "playback_queue";
    // file ids of a hand-made queue; absent when the queue is a node's list
    private static final String QUEUE_KEY = "queue_file_ids";
    private static final String CURRENT_FILE_ID_KEY = "current_file_id";
    private static final String CURRENT_MEDIA_ID_KEY = "current_media_id";
    private static final String SHUFFLE_MODE_KEY = "shuffle_mode";

    private final Context context;
    private final MediaSessionCompat session;
    private final MusicLibraryManager library;
    private final SharedPreferences preferences;
    private final MediaPlayer player = new MediaPlayer();
    private final PlaybackQueue queue;
    private final EqualizerStateManager equalizer;

    // the track in the player, whether it should play, whether its play has been counted and
    // whether it has played to its end
    private String fileId;
    private boolean playing;
    private boolean counted;
    private boolean completed;

    public PlaybackController(Context context, MediaSessionCompat session, MusicLibraryManager library) {
        this.context = context;
        this.session = session;
        this.library = library;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        player.setOnCompletionListener(this);
        // The effects attach to this player's audio session id, so they are made after the player.
        equalizer = new EqualizerStateManager(context, session, player.getAudioSessionId());

        String fileIds = preferences.getString(QUEUE_KEY, null);
        int shuffleMode = preferences.getInt(SHUFFLE_MODE_KEY, PlaybackStateCompat.SHUFFLE_MODE_NONE);
        // Set on the session before the queue is built from the saved mode.
        session.setShuffleMode(shuffleMode);
        queue = new PlaybackQueue(library,
                fileIds == null ? null : new ArrayList<>(Arrays.asList(TextUtils.split(fileIds, ","))),
                preferences.getString(CURRENT_FILE_ID_KEY, null),
                preferences.getString(CURRENT_MEDIA_ID_KEY, null),
                shuffleMode, this);
        // Set last, so the session's commands reach the controller only once its queue exists.
        session.setCallback(this);
    }

    public void release() {
        // Before the player is released: savePosition reads the player's position.
        savePosition();
        equalizer.release();
        player.release();
    }

    /** The equalizer on the player's audio session. */
    public EqualizerStateManager getEqualizer() {
        return equalizer;
    }

    private void savePosition() {
        // After completion the position was reset to 0 already; saving now would put back the end.
        if (fileId != null && !completed) {
            library.setPlaybackPosition(fileId, player.getCurrentPosition());
        }
    }

    private void setState(int state) {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, player.getCurrentPosition(), 1f)
                .build());
    }

    private void start() {
        playing = true;
        completed = false;
        player.start();
        // A track counts once per load: pausing and resuming do not count again.
        if (!counted) {
            library.recordPlay(fileId);
            counted = true;
        }
        session.setActive(true);
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    private static List<String> idsOf(Bundle extras) {
        return PlaybackQueue.extractIds(extras.getStringArrayList(MEDIA_IDS_KEY));
    }

    @Override
    public void onPlay() {
        // With no track loaded, play does nothing.
        if (fileId != null) {
            start();
        }
    }

    @Override
    public void onPause() {
        // Pause on a player that is not playing changes nothing, not even the state.
        if (player.isPlaying()) {
            playing = false;
            player.pause();
            savePosition();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        queue.playMediaId(mediaId);
        MediaSessionCompat.QueueItem item = queue.getCurrentItem();
        // an unknown id leaves the queue as it was
        if (item != null && PlaybackQueue.extractId(item.getDescription().getMediaId())
                .equals(PlaybackQueue.extractId(mediaId))) {
            // Set before the item loads, so onCurrentItemChanged starts it; if it is the track
            // already loaded, onPlay does.
            playing = true;
            // the queue tells only when it was built again; this loads another item of the same list
            queue.notifyCurrentItem();
            onPlay();
        }
    }

    @Override
    public void onSkipToNext() {
        if (queue.skipByOffset(1)) {
            queue.notifyCurrentItem();
        }
    }

    @Override
    public void onSkipToPrevious() {
        if (queue.skipByOffset(-1)) {
            queue.notifyCurrentItem();
        }
    }

    @Override
    public void onSetShuffleMode(int shuffleMode) {
        session.setShuffleMode(shuffleMode);
        // Saved so the mode comes back when the service starts again.
        preferences.edit().putInt(SHUFFLE_MODE_KEY, shuffleMode).apply();
        if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
            queue.disableShuffle();
        } else {
            queue.enableShuffle();
        }
    }

    /**
     * Puts the track after the current one.
     */
    @Override
    public void onAddQueueItem(MediaDescriptionCompat description) {
        queue.addToQueue(Collections.singletonList(PlaybackQueue.extractId(description.getMediaId())));
    }

    @Override
    public void onRemoveQueueItem(MediaDescriptionCompat description) {
        queue.removeFromQueue(description);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        switch (action) {
            case "set_favorite_controller_action":
                boolean favorite = extras.getBoolean("is_favorite_key");
                library.setFavorite(favorite, extras.getString("action_file_id_key"));
                Bundle sessionExtras = new Bundle();
                sessionExtras.putBoolean("is_favorite_key", favorite);
                // The session extras carry the flag so connected controllers learn the new state.
                session.setExtras(sessionExtras);
                break;
            case "_clear_queue_controller_action_":
                queue.clearQueue();
                break;
            case ACTION_MOVE_QUEUE_ITEM:
                queue.moveQueueItem(extras.getInt(FROM_INDEX_KEY), extras.getInt(TO_INDEX_KEY));
                break;
            case ACTION_REPLACE_QUEUE:
                queue.replaceQueue(idsOf(extras));
                break;
            case ACTION_RESET_QUEUE:
                queue.resetQueue(idsOf(extras));
                // Plays whatever track the reset left current; with none loaded, nothing plays.
                onPlay();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // the finished track starts from its beginning the next time, as a new play
        completed = true;
        counted = false;
        library.setPlaybackPosition(fileId, 0);
        if (queue.isLastItem()) {
            // The queue does not wrap: after its last track playback stops.
            playing = false;
            setState(PlaybackStateCompat.STATE_STOPPED);
        } else {
            // playing is still true, so the next track starts once loaded.
            onSkipToNext();
        }
    }

    @Override
    public void onQueueChanged(List<MediaSessionCompat.QueueItem> items, boolean sourceOrdered, List<String> fileIds) {
        session.setQueue(items);
        // a node's list comes back from the current media id alone
        preferences.edit().putString(QUEUE_KEY, sourceOrdered ? null : TextUtils.join(",", fileIds)).apply();
    }

    @Override
    public void onCurrentItemChanged(MediaMetadataCompat metadata, String mediaId) {
        MediaMetadataCompat preferred = library.withPreferredAlbumArt(metadata);
        session.setMetadata(preferred != null ? preferred : metadata);
        // The player and the saved positions key tracks by file id, not media id.
        String fileId = metadata.getString("_custom_metadata_file_id_");
        preferences.edit()
                .putString(CURRENT_FILE_ID_KEY, fileId)
                .putString(CURRENT_MEDIA_ID_KEY, mediaId)
                .apply();
        // the queue calls this after each edit too; the track plays on
        if (fileId.equals(this.fileId)) {
            return;
        }
        // The old track's position is saved while fileId still names it.
        savePosition();
        this.fileId = fileId;
        counted = false;
        completed = false;
        Bundle extras = new Bundle();
        extras.putBoolean("is_favorite_key", library.isFavorite(fileId));
        session.setExtras(extras);
        try {
            // setDataSource needs an idle player, so reset comes first; prepare then loads
            // synchronously.
            player.reset();
            player.setDataSource(context, Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            player.prepare();
        } catch (IOException e) {
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        long position = library.getPlaybackPosition(fileId);
        // -1 means no saved position; the track then starts at 0.
        if (position != -1) {
            player.seekTo((int) position);
        }
        // playing carries over from the previous track, so a skip while playing goes on playing.
        if (playing) {
            start();
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onNoCurrentItem() {
        // Save first, while fileId still names the track.
        savePosition();
        fileId = null;
        playing = false;
        player.reset();
        session.setMetadata(null);
        session.setExtras(null);
        preferences.edit().remove(CURRENT_FILE_ID_KEY).remove(CURRENT_MEDIA_ID_KEY).apply();
        setState(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public void onSourceMissing() {
        // the saved current track is gone: the queue starts from its first track
    }

    @Override
    public void onQueueLoaded() {
    }
}
