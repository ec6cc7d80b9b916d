package com.nornerel.rmusicplayer.mediaclient.ui;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Keeps one MediaControllerCompat per view lifetime, taken from the host activity and released
 * again through the subclass hook.
 */
public abstract class MediaControllerFragment extends Fragment {

    private MediaControllerCompat mediaController;

    @Override
    public void U0() {
        super.U0();

        // Subclasses get the disconnect callback only if a controller was actually connected, so
        // unregistering is never attempted twice.
        if (mediaController != null) {
            onMediaControllerDisconnected(mediaController);
        }
        mediaController = null;
    }

    @Override
    public void Z0() {
        super.Z0();
        // Connects only once; if the activity has no controller yet, nothing is stored and the
        // next Z0 call tries again.
        if (mediaController == null && v() != null) {
            final MediaControllerCompat mediaController = MediaControllerCompat
                    .getMediaController(v());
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
