package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.widget.Toolbar;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import app.equalizer.ui.ThemedActivity;
import app.equalizer.ui.ToolbarController;

/**
 * The now playing screen that the mini player opens: EqualizerPagerFragment, whose pages are now
 * playing and the equalizer. As in MainActivity, the connection to the media service lives as
 * long as the activity and its controller is set on the activity for the pages to take; the pager
 * comes once it is there.
 */
public class NowPlayingActivity extends ThemedActivity implements ToolbarController {

    private MediaBrowserCompat mediaBrowser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        MediaControllerCompat.setMediaController(NowPlayingActivity.this,
                                new MediaControllerCompat(NowPlayingActivity.this, mediaBrowser.getSessionToken()));
                        if (getSupportFragmentManager().findFragmentById(R.id.now_playing_container) == null) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.now_playing_container, new EqualizerPagerFragment())
                                    .commit();
                        }
                    }
                }, null);
        mediaBrowser.connect();
    }

    @Override
    protected void onDestroy() {
        mediaBrowser.disconnect();
        super.onDestroy();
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

    @Override
    public void setupToolbar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNavigate(String title, String subtitle) {
        setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void onNextClicked() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    @Override
    public void onPreviousClicked() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }
}
