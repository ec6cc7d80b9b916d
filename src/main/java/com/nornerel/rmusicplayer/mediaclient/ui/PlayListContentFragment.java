package com.nornerel.rmusicplayer.mediaclient.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.equalizer.ui.PlayListContentFragmentArgs;

/**
 * The tracks of one playlist (its id under _BY_PLAYLIST_), the destination
 * play_list_content_fragment; tapping a track plays it.
 */
public class PlayListContentFragment extends PlayableMediaFragment {

    @Override
    public void readArguments(@Nullable Bundle bundle) {
        // A playlist's parent is always _BY_PLAYLIST_, so only the sub category id comes from the
        // arguments.
        show(PlayListContentFragmentArgs.fromBundle(bundle).getSubCategoryId(), "_BY_PLAYLIST_");
    }
}
