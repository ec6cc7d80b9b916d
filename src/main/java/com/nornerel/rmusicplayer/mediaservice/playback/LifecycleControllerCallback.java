package com.nornerel.rmusicplayer.mediaservice.playback;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.lifecycle.Lifecycle;

/**
 * A controller callback built on the lifecycle of the screen that registers it. The screen
 * registers and unregisters it itself (when its controller connects and disconnects); subclasses
 * override the calls they follow and may ask the lifecycle whether the screen is showing.
 */
public abstract class LifecycleControllerCallback extends MediaControllerCompat.Callback {
    private final Lifecycle lifecycle;

    public LifecycleControllerCallback(Lifecycle lifecycle) {
        // The lifecycle is only held for subclasses; this class neither observes it nor
        // unregisters itself.
        this.lifecycle = lifecycle;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
