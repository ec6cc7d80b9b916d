package com.nornerel.rmusicplayer.mediaclient.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import app.equalizer.ui.PlayableMediaFragmentArgs;

/**
 * The tracks of one category (sub category id under its parent node, e.g. a folder under
 * _BY_FOLDER_, or _ALL_MUSIC_ under itself); tapping a track plays it.
 */
public class PlayableMediaFragment extends MediaListFragment {

    private Bundle requestBundle;

    /**
     * readArguments reads these through PlayableMediaFragmentArgs, so the keys must stay the
     * argument names it uses.
     */
    public static Fragment newInstance(String parentCategoryId, String subCategoryId,
                                       String displayName, @Nullable Uri albumArtUri) {
        Bundle args = new Bundle();
        args.putString("parent_category_id", parentCategoryId);
        args.putString("sub_category_id", subCategoryId);
        // A null album art uri is allowed.
        args.putParcelable("album_art_uri", albumArtUri);
        args.putString("display_name", displayName);
        PlayableMediaFragment fragment = new PlayableMediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void readArguments(@Nullable Bundle bundle) {
        PlayableMediaFragmentArgs args = PlayableMediaFragmentArgs.fromBundle(bundle);
        show(args.getSubCategoryId(), args.getParentCategoryId());
    }

    /**
     * Lists the sub category; its parent node serves the sub category's children.
     */
    protected void show(String subCategoryId, String parentCategoryId) {
        // The list's own id is the sub category, while children and the request name the parent. A
        // folder under _BY_FOLDER_ gives the folder id and _BY_FOLDER_; all music gives
        // _ALL_MUSIC_ twice.
        setMediaId(subCategoryId);
        setChildrenMediaId(parentCategoryId);
        // A new bundle on each call, so an earlier parent is never carried over.
        requestBundle = new Bundle();
        requestBundle.putString(AudioMediaService.MEDIA_ID_KEY, parentCategoryId);
    }

    @Nullable
    @Override
    public Bundle getRequestBundle() {
        return requestBundle;
    }

    @Override
    public void onItemClicked(MediaBrowserCompat.MediaItem mediaItem) {
        // The host plays the tapped item's full media id.
        getFragmentHost().playMediaId(mediaItem.getMediaId());
    }
}
