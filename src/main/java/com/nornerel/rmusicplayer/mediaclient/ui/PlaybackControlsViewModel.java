package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shared by the screen's pages (activity-scoped): whether the equalizer page's view is there.
 */
public class PlaybackControlsViewModel extends ViewModel {
    /**
     * Starts false: the view counts as absent until the page reports it.
     */
    private final MutableLiveData<Boolean> equalizerVisible = new MutableLiveData<>(false);

    public void setEqualizerVisible(boolean visible, Context context) {
        // setValue must run on the main thread; observers get the new value at once.
        equalizerVisible.setValue(visible);
    }
}
