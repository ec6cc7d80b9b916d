/*
 * Compact player bar showing the title, artist and album art of the current media, with previous,
 * play/pause and next buttons. onCreateView binds the views and click handlers. When the base
 * class supplies a controller, onMediaControllerConnected fills the views from the controller's
 * current metadata and playback state and registers mediaCallback, which keeps them updated until
 * the base class unregisters it on pause. Button taps look up the activity's controller again each
 * time and send transport commands, so they do nothing while the activity has no controller. A
 * metadata change while resumed also asks AdManager for an interstitial.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import listeners.Listener;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.playback.LifecycleControllerCallback;

import imaging.PlaceholderProvider;
import ads.AdManager;
import app.media.MediaQueryHandler;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;

/**
 * Shows the currently playing media with playback controls.
 */
public class MiniPlayerFragment extends MediaControllerFragment implements Listener {

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    /**
     * Loaded once in onCreateView; updatePlaybackState only swaps these two onto playPauseButton
     * rather than loading a drawable on each state change.
     */
    private Drawable playIcon;
    private Drawable pauseIcon;

    /**
     * Pause playback
     */
    private void pause() {
        // Each transport helper fetches the activity's controller at call time, not the one stored
        // by the base class; with no activity controller the command is dropped without effect.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }

    /**
     * Start playback
     */
    private void play() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.getTransportControls().play();
        }
    }

    /**
     * Skip to the next media item.
     */
    private void skipToNext() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.getTransportControls().skipToNext();
        }
    }

    /**
     * Skip to the previous media item.
     */
    private void skipToPrevious() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            mediaController.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mini_player, container, false);

        albumArtView = rootView.findViewById(R.id.album_art_view);
        titleView = rootView.findViewById(R.id.text_view_title);
        artistView = rootView.findViewById(R.id.text_view_artist);
        previousButton = rootView.findViewById(R.id.previous_button);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        nextButton = rootView.findViewById(R.id.next_button);
        View textGroup = rootView.findViewById(R.id.text_group);
        playIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_play);
        pauseIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_pause);

        // Start now playing activity
        textGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NowPlayingActivity.class);
                // SINGLE_TOP reuses a NowPlayingActivity that is already at the top of the task
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToPrevious();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToNext();
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                // With no playback state yet there is nothing to decide on, so the tap is ignored.
                if (mediaController != null && mediaController.getPlaybackState() != null) {
                    // Only paused or stopped starts playback and only playing pauses; any other
                    // state, such as buffering or none, leaves the tap with no effect. Example:
                    // STATE_PLAYING leads to pause(), STATE_BUFFERING to nothing.
                    switch (mediaController.getPlaybackState().getState()) {
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            play();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            pause();
                            break;
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    void onMediaControllerConnected(@NonNull MediaControllerCompat mediaController) {
        // The super call stores the controller first; the views are then filled from the current
        // snapshot before the callback is registered, so the bar is right even if no change event
        // ever arrives.
        super.onMediaControllerConnected(mediaController);
        updateMetadata(mediaController.getMetadata());
        updatePlaybackState(mediaController.getPlaybackState());
        mediaController.registerCallback(mediaCallback);
    }

    @Override
    void onMediaControllerDisconnected(@NonNull MediaControllerCompat mediaController) {
        mediaController.unregisterCallback(mediaCallback);
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        // Without a context the fragment is detached, and the placeholder lookup below needs one,
        // so the update is skipped.
        if (metadata == null || getContext() == null) {
            return;
        }
        final String title = metadata.getString(METADATA_KEY_TITLE);
        final String artist = metadata.getString(METADATA_KEY_ARTIST);
        // Set data to the views
        titleView.setText(title);
        artistView.setText(artist);
        // A preferred art URI stored under a custom metadata key takes priority; only when it is
        // absent is the URI derived from the metadata by MediaQueryHandler.
        String preferredAlbumUri = metadata.getString("_custom_metadata_preferred_album_art_");
        Uri albumArtUri = preferredAlbumUri != null? Uri.parse(preferredAlbumUri) : MediaQueryHandler.getAlbumArtUriFromMetadata(metadata);
        // Glide requests made with the fragment are tied to its lifecycle, and the themed
        // placeholder shows while the art loads.
        Glide.with(this).load(albumArtUri)
                .placeholder(PlaceholderProvider.placeholder(R.attr.placeholderMiniPlayer, getContext()))
                .into(albumArtView);
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        // Playing selects the title view and pausing deselects it, toggling the selected state
        // that TextView marquee scrolling depends on; NONE and STOPPED change only the icon and
        // leave the selection as it was.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                playPauseButton.setImageDrawable(playIcon);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                playPauseButton.setImageDrawable(playIcon);
                titleView.setSelected(false);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                playPauseButton.setImageDrawable(pauseIcon);
                titleView.setSelected(true);
                break;
        }
    }

    /**
     * Built when the fragment is constructed, with its lifecycle; the same instance is registered
     * on connect and unregistered on disconnect, so it has to stay one field rather than a new
     * object each time.
     */
    private final MediaControllerCompat.Callback mediaCallback = new LifecycleControllerCallback(getLifecycle()) {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateMetadata(metadata);
            // The interstitial is requested only while this fragment is at least RESUMED and its
            // host is an AppCompatActivity.
            if (MiniPlayerFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && getActivity() instanceof AppCompatActivity)
                AdManager.showInterstitial((AppCompatActivity) getActivity(), 500);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }
    };

}
