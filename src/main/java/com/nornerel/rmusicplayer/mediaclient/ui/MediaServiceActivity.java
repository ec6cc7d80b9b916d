package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.widget.Toolbar;

import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import app.equalizer.ui.ThemedActivity;
import app.equalizer.ui.ToolbarController;

/**
 * A screen connected to the media service for as long as it lives: once connected, the session's
 * controller is set on the activity for its fragments to take, and onConnected adds the fragments
 * that need it. It carries out what its fragments ask of the toolbar and the transport controls.
 */
abstract class MediaServiceActivity extends ThemedActivity implements ToolbarController {

    private MediaBrowserCompat mediaBrowser;

    /**
     * Called from onCreate once the content view is set.
     */
    void connect() {
        // Every subclass must call this, since onDestroy disconnects the browser made here.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // The controller is set before onConnected, so fragments added there can
                        // find it on the activity.
                        MediaControllerCompat.setMediaController(MediaServiceActivity.this,
                                new MediaControllerCompat(MediaServiceActivity.this, mediaBrowser.getSessionToken()));
                        MediaServiceActivity.this.onConnected();
                    }
                }, null);
        // Connecting is asynchronous; onConnected comes later.
        mediaBrowser.connect();
    }

    abstract void onConnected();

    @Override
    protected void onDestroy() {
        mediaBrowser.disconnect();
        super.onDestroy();
    }

    @Override
    public void setupToolbar(Toolbar toolbar, String title) {
        // A toolbar that already holds a title would keep it against the window's title.
        toolbar.setTitle(null);
        // The title is set after the bar is installed, so it lands on that bar.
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
        // Needs a toolbar set up through setupToolbar first; without one there is no action bar.
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void onNextClicked() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // Before the service connects there is no controller, and the click is dropped.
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
