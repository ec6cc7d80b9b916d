/*
 * Base fragment that takes the host activity's MediaControllerCompat on each resume and drops it
 * on pause, so a subclass gets a connected and disconnected callback around each resumed period.
 * The controller sits in one field that subclasses read through getMediaController, which returns
 * null while paused or before the activity has a controller.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public abstract class MediaControllerFragment extends Fragment {

    private MediaControllerCompat mediaController;

    @Override
    public void onPause() {
        super.onPause();

        // The disconnect callback runs only for a controller that was actually connected, so each
        // connect is matched by exactly one disconnect.
        if (mediaController != null) {
            onMediaControllerDisconnected(mediaController);
        }
        mediaController = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects only once; if the activity has no controller yet, nothing is stored and the
        // next onResume call tries again.
        if (mediaController == null && getActivity() != null) {
            final MediaControllerCompat mediaController = MediaControllerCompat
                    .getMediaController(getActivity());
            if (mediaController != null) {
                this.mediaController = mediaController;
                onMediaControllerConnected(mediaController);
            }
        }
    }

    MediaControllerCompat getMediaController() {
        return mediaController;
    }

    void onMediaControllerConnected(@NonNull MediaControllerCompat mediaController) {
        this.mediaController = mediaController;
    }

    abstract void onMediaControllerDisconnected(@NonNull MediaControllerCompat mediaController);
}
