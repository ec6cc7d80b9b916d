package com.nornerel.rmusicplayer.mediaclient.ui;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.nornerel.rmusicplayer.R;

import common.MediaFragmentCallbacks;

/**
 * The launcher: hosts the navigation graph (home page first) and, once connected to the media
 * service, the mini player.
 */
public class MainActivity extends MediaServiceActivity implements MediaFragmentCallbacks {

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        // The app's name until a destination sets a title.
        setupToolbar(toolbar, getString(R.string.app_name));
        // A list screen shows its display name as the title; the home page the app's name. The
        // queue screen brings its own toolbar (setupToolbar); the others use the activity's.
        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        navHost.getNavController().addOnDestinationChangedListener((controller, destination, args) -> {
            // Skipping this destination keeps the queue screen's own toolbar from being replaced.
            if (destination.getId() != R.id.now_playing_fragment) {
                setupToolbar(toolbar, args != null && args.containsKey("display_name")
                        ? args.getString("display_name") : getString(R.string.app_name));
            }
        });
        // Runs after setContentView, so the mini player container exists when onConnected adds to
        // it.
        connect();
    }

    @Override
    void onConnected() {
        // The mini player takes the controller when it resumes, so it comes now.
        if (getSupportFragmentManager().findFragmentById(R.id.mini_player_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mini_player_container, new MiniPlayerFragment())
                    .commit();
        }
    }

    @Override
    public void playMediaId(String mediaId) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // Before the service connects there is no controller, and the request is dropped.
        if (controller != null) {
            controller.getTransportControls().playFromMediaId(mediaId, null);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // A plain fragment transaction, not a navigation; back pops it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setupToolbar(Toolbar toolbar, String title) {
        super.setupToolbar(toolbar, title);
        // The activity's toolbar is shown only while it is the one in use; a screen's own toolbar
        // hides it.
        this.toolbar.setVisibility(toolbar == this.toolbar ? View.VISIBLE : View.GONE);
    }

    /**
     * Pads a screen's root by the system bars on the edges asked for (top, bottom), so that its
     * content stays clear of them.
     */
    public static void setupWindow(View root, boolean top, boolean bottom) {
        // The layout's padding is taken once, so each insets pass adds the bars to it instead of
        // stacking. E.g. padding 8 with a 24 px status bar stays 32.
        int paddingTop = root.getPaddingTop();
        int paddingBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(), paddingTop + (top ? bars.top : 0),
                    view.getPaddingRight(), paddingBottom + (bottom ? bars.bottom : 0));
            // Returned unconsumed, so child views still see the insets.
            return insets;
        });
    }
}
