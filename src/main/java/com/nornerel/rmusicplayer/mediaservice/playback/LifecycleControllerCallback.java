package com.nornerel.rmusicplayer.mediaservice.playback;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.lifecycle.Lifecycle;

/**
 * A controller callback built on a screen's lifecycle. (Issue 4 owns this class; this much is
 * what the mini player needs.)
 */
public abstract class LifecycleControllerCallback extends MediaControllerCompat.Callback {
    protected final Lifecycle lifecycle;

    public LifecycleControllerCallback(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
