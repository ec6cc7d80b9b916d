package com.nornerel.rmusicplayer.mediaclient.ui;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.Nullable;

import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import app.equalizer.ui.PlayListContentFragmentArgs;

/**
 * The tracks of one playlist (its id under _BY_PLAYLIST_), the destination
 * play_list_content_fragment; tapping a track plays it.
 */
public class PlayListContentFragment extends MediaListFragment {

    private Bundle requestBundle;

    @Override
    public void readArguments(@Nullable Bundle bundle) {
        PlayListContentFragmentArgs args = PlayListContentFragmentArgs.fromBundle(bundle);
        setMediaId(args.getSubCategoryId());
        setChildrenMediaId("_BY_PLAYLIST_");
        requestBundle = new Bundle();
        requestBundle.putString(AudioMediaService.MEDIA_ID_KEY, "_BY_PLAYLIST_");
    }

    @Nullable
    @Override
    public Bundle getRequestBundle() {
        return requestBundle;
    }

    @Override
    public void onItemClicked(MediaBrowserCompat.MediaItem mediaItem) {
        getFragmentHost().playMediaId(mediaItem.getMediaId());
    }
}
