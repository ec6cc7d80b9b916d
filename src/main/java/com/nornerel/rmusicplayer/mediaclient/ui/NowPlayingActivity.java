package com.nornerel.rmusicplayer.mediaclient.ui;

import android.os.Bundle;

import com.nornerel.rmusicplayer.R;

/**
 * The now playing screen that the mini player opens: EqualizerPagerFragment, whose pages are now
 * playing and the equalizer, comes once the media service is connected.
 */
public class NowPlayingActivity extends MediaServiceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // Runs after setContentView, so the container exists when onConnected fills it.
        connect();
    }

    @Override
    void onConnected() {
        // After recreation the pager is restored by the fragment manager, so only a first
        // connection adds it.
        if (getSupportFragmentManager().findFragmentById(R.id.now_playing_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.now_playing_container, new EqualizerPagerFragment())
                    .commit();
        }
    }

    /**
     * The now playing page asked for a banner after the album art loaded; the page shows it
     * itself, so the screen has nothing to change.
     */
    void onAdRequested() {
    }

    /**
     * The album art did not load and the page cleared its banner; nothing to change here either.
     */
    void onAdHidden() {
    }
}
