/*
 * Full-screen now-playing view. It passes the title and artist to the host's ToolbarController,
 * loads the album art, and shows a favourite toggle driven by the controller's extras. Each
 * successful art load starts a medium-rectangle banner request whose result replaces the art
 * inside adContainer, while a failed load hides any ad. The next metadata change shows the art
 * again, removes the ad and disposes the pending request. The host must implement
 * ToolbarController, which also handles next and previous taps, and a NowPlayingActivity host is
 * told when an ad is requested or hidden.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import app.equalizer.ui.ToolbarController;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zipoapps.ads.config.PHAdSize;
import com.zipoapps.premiumhelper.util.u_2;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import imaging.ImageLoader;
import imaging.PlaceholderProvider;
import ads.AdManager;
import app.media.MediaQueryHandler;
import io.reactivex.disposables.Disposable;
import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.playback.LifecycleControllerCallback;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;

public class NowPlayingFragment extends MediaControllerFragment {

    private ImageView favoriteButton;
    private ImageView previousButton;
    private ImageView nextButton;

    private ImageView albumArtView;
    private RelativeLayout adContainer;
    /**
     * Set by the cast in onAttach; onCreateView and the click handlers call it without a null
     * check, so they depend on onAttach having run first.
     */
    private ToolbarController toolbarController;
    /**
     * Last favourite flag read from the controller's extras; a favourite tap sends its negation,
     * so it reflects whatever extras arrived most recently.
     */
    private boolean isFavorite = false;
    /**
     * Subscription of the latest banner request; loadAd overwrites it, and it is disposed on each
     * metadata change and in onDestroy.
     */
    private Disposable adDisposable;

    private void hideAd() {
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Only an instance of the nested success type carries a view: the view goes into the cleared
     * container and the album art is set GONE so the ad takes its place. Any other result empties
     * the container and leaves visibility as it was.
     */
    private void showAd(u_2 result) throws Exception {
        if (result instanceof u_2.c_2) {
            u_2.c_2 success = (u_2.c_2) result;
            adContainer.removeAllViews();
            adContainer.addView((View) success.a());
            adContainer.setVisibility(View.VISIBLE);
            albumArtView.setVisibility(View.GONE);
        } else {
            adContainer.removeAllViews();
        }
    }

    /**
     * An error only clears the container and leaves the art visible; the throws clause lets this
     * method be passed to RxJava's subscribe as a Consumer.
     */
    private void onAdError(Throwable err) throws Exception {
        adContainer.removeAllViews();
    }

    /**
     * A successful art load is the only place that calls loadAd, so a banner is requested only
     * after art has loaded for the current track.
     */
    private void onAlbumArtLoaded() {
        loadAd();
        if (getActivity() instanceof NowPlayingActivity) {
            ((NowPlayingActivity) getActivity()).onAdRequested();
        }
    }

    private void onAlbumArtFailed() {
        hideAd();
        if (getActivity() instanceof NowPlayingActivity) {
            ((NowPlayingActivity) getActivity()).onAdHidden();
        }
    }

    private void loadAd() {
        adDisposable = AdManager.loadBanner(PHAdSize.MEDIUM_RECTANGLE)
                .subscribe(this::showAd, this::onAdError);
    }

    /**
     * Null extras hide the button. Without a context (getContext() is null) the state is left unchanged,
     * because colours cannot be resolved.
     */
    private void updateFavorite(Bundle extras) {
        if (extras == null) {
            favoriteButton.setVisibility(View.GONE);
            return;
        }

        if (getContext() == null) {
            return;
        }

        // A missing key reads as false, so extras without the flag show the button in its off
        // state.
        boolean isFavorite = extras.getBoolean("is_favorite_key");
        if (favoriteButton.getVisibility() != View.VISIBLE) {
            favoriteButton.setVisibility(View.VISIBLE);
        }

        this.isFavorite = isFavorite;

        // Example: extras with is_favorite_key true tint the icon with favorite_on and store true,
        // so the next tap sends false.
        if (isFavorite) {
            DrawableCompat.setTint(
                    DrawableCompat.wrap(favoriteButton.getDrawable()),
                    ContextCompat.getColor(getContext(), R.color.favorite_on)
            );
        } else {
            DrawableCompat.setTint(
                    DrawableCompat.wrap(favoriteButton.getDrawable()),
                    ContextCompat.getColor(getContext(), R.color.favorite_off)
            );
        }
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }

        final String title = metadata.getString(METADATA_KEY_TITLE);
        final String artist = metadata.getString(METADATA_KEY_ARTIST);
        toolbarController.onNavigate(title, artist);

        String preferredAlbumUri = metadata.getString("_custom_metadata_preferred_album_art_");
        Uri albumArtUri = preferredAlbumUri != null? Uri.parse(preferredAlbumUri) : MediaQueryHandler.getAlbumArtUriFromMetadata(metadata);
        // Whether showAd set the art GONE or hideAlbumArt set it INVISIBLE, the art is shown again
        // here and the ad removed before the new track's art loads.
        if (albumArtView.getVisibility() != View.VISIBLE) {
            albumArtView.setVisibility(View.VISIBLE);
            // the art hid for an ad, which goes with the track
            hideAd();
        }

        // Cancels the previous track's banner request so its result cannot land over the new art.
        if (adDisposable != null) {
            adDisposable.dispose();
        }

        // The loader's callbacks link art loading to the ad flow: success requests a banner and
        // failure hides any ad.
        ImageLoader.load(
                getContext(),
                albumArtView,
                albumArtUri,
                PlaceholderProvider.placeholder(R.attr.placeholderNowPlaying, getContext()),
                RequestOptions.bitmapTransform(new CenterCrop()),
                this::onAlbumArtLoaded,
                this::onAlbumArtFailed
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a ToolbarController fails at attach time, with a message naming the
        // context, rather than at the first toolbar call.
        try {
            toolbarController = (ToolbarController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ToolbarController");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Notifies the activity to setup the toolbar
        toolbarController.setupToolbar(toolbar, null);
        albumArtView = rootView.findViewById(R.id.now_playing_album_art);
        favoriteButton = rootView.findViewById(R.id.favorite_button);
        nextButton = rootView.findViewById(R.id.now_playing_next_button);
        previousButton = rootView.findViewById(R.id.now_playing_previous_button);
        adContainer = rootView.findViewById(R.id.adContainer);
        // Stays hidden until updateFavorite receives non-null extras.
        favoriteButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolbarController.onNextClicked();
                    }
                });
        favoriteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaControllerCompat mediaController = getMediaController();
                        if (mediaController == null) {
                            return;
                        }
                        MediaMetadataCompat metadata = mediaController.getMetadata();
                        MediaControllerCompat.TransportControls transportControls = mediaController.getTransportControls();
                        if (transportControls == null || metadata == null) {
                            return;
                        }
                        String fileId = metadata.getString("_custom_metadata_file_id_");
                        Bundle bundle = new Bundle();
                        // Sends the negated current flag with the item's file id; the icon changes
                        // only when new extras arrive through onExtrasChanged, not on the tap
                        // itself.
                        bundle.putBoolean("is_favorite_key", !isFavorite);
                        bundle.putString("action_file_id_key", fileId);
                        transportControls.sendCustomAction("set_favorite_controller_action", bundle);

                        // isFavorite still holds the old value here, so the interstitial follows
                        // only a tap that turns the favourite on.
                        if (!isFavorite && getActivity() instanceof AppCompatActivity)
                            AdManager.showInterstitial((AppCompatActivity) getActivity(), 500);
                    }
                });
        previousButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolbarController.onPreviousClicked();
                    }
                });
        MainActivity.setupWindow(rootView, false, true);

        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops a pending banner callback from touching adContainer once the
        // fragment is destroyed.
        if (adDisposable != null && !adDisposable.isDisposed()) {
            adDisposable.dispose();
        }
    }

    @Override
    void onMediaControllerConnected(@NonNull MediaControllerCompat mediaController) {
        super.onMediaControllerConnected(mediaController);
        updateMetadata(mediaController.getMetadata());
        updateFavorite(mediaController.getExtras());
        mediaController.registerCallback(mediaCallback);
    }

    @Override
    void onMediaControllerDisconnected(@NonNull MediaControllerCompat mediaController) {
        mediaController.unregisterCallback(mediaCallback);
    }

    private final MediaControllerCompat.Callback mediaCallback = new LifecycleControllerCallback(getLifecycle()) {
        @Override
        public void onExtrasChanged(Bundle extras) {
            updateFavorite(extras);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateMetadata(metadata);
        }

        // No view here depends on playback state, so the event is ignored.
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
        }
    };

    /**
     * Package-private. INVISIBLE keeps the art's layout space, unlike the GONE used by showAd;
     * either way the next updateMetadata makes it visible again.
     */
    void hideAlbumArt() {
        if (albumArtView != null)
            albumArtView.setVisibility(View.INVISIBLE);
    }
}
