package com.nornerel.rmusicplayer.mediaclient.ui;

import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.Fragment;

import java.util.List;

import common.MediaFragmentCallbacks;

/**
 * Acts on the selected rows of a media list. Only its shape exists so far: the selection actions
 * are issue 9's work.
 */
public class SelectionActionHandler {

    public SelectionActionHandler(Fragment fragment, MediaFragmentCallbacks host,
                                  MediaControllerCompat mediaController, boolean flag,
                                  String childrenMediaId) {
    }

    public void play(List<String> mediaIds) {
    }

    public void enqueue(List<String> mediaIds) {
    }

    public void addToPlaylist(List<String> mediaIds, int requestCode) {
    }

    public void download(List<String> mediaIds) {
    }
}
