package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.Fragment;

import com.nornerel.rmusicplayer.ErrorReporter;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import common.MediaFragmentCallbacks;

/**
 * Acts on the selected rows of a media list: their media ids as the list's items carry them. The
 * actions need only the fragment and the session's controller of what the list passes.
 */
public class SelectionActionHandler {
    private final Fragment fragment;
    private final MediaControllerCompat mediaController;

    public SelectionActionHandler(Fragment fragment, MediaFragmentCallbacks host,
                                  MediaControllerCompat mediaController, boolean flag,
                                  String childrenMediaId) {
        this.fragment = fragment;
        this.mediaController = mediaController;
    }

    /**
     * The tracks become the queue, played from the first.
     */
    public void play(List<String> mediaIds) {
        Bundle extras = new Bundle();
        // putStringArrayList takes only an ArrayList, so the ids are copied into one; the service
        // reads them under the same key.
        extras.putStringArrayList(PlaybackController.MEDIA_IDS_KEY, new ArrayList<>(mediaIds));
        mediaController.getTransportControls().sendCustomAction(PlaybackController.ACTION_RESET_QUEUE, extras);
    }

    /**
     * The tracks follow the current one, in their order: each is added right after the current
     * track, so the last goes first.
     */
    public void enqueue(List<String> mediaIds) {
        // Backwards because each add lands right after the current track: for [a, b, c], c goes in
        // first, then b, then a, leaving current, a, b, c.
        for (int i = mediaIds.size() - 1; i >= 0; i--) {
            mediaController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(mediaIds.get(i)).build());
        }
    }

    /**
     * Opens the playlist picker with the tracks' MediaStore ids.
     */
    public void addToPlaylist(List<String> mediaIds, int requestCode) {
        Intent intent = new Intent(fragment.requireContext(), AddToPlayListActivity.class);
        intent.putStringArrayListExtra(AddToPlayListActivity.EXTRA_MEDIA_IDS, PlaybackQueue.extractIds(mediaIds));
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Saves copies of the tracks' files in the device's Downloads folder. The tracks are on the
     * device already, so nothing is fetched.
     */
    public void download(List<String> mediaIds) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (String id : PlaybackQueue.extractIds(mediaIds)) {
            try (Cursor cursor = fragment.requireContext().getContentResolver().query(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)),
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                // A track with no MediaStore row is skipped.
                if (cursor.moveToFirst()) {
                    File file = new File(cursor.getString(0));
                    // Makes Downloads if it is missing; when it exists this does nothing and the
                    // copy goes ahead.
                    downloads.mkdirs();
                    try (FileChannel source = new FileInputStream(file).getChannel();
                         FileChannel copy = new FileOutputStream(new File(downloads, file.getName())).getChannel()) {
                        // Copies from offset 0 for the source's whole length.
                        copy.transferFrom(source, 0, source.size());
                    }
                }
            } catch (IOException e) {
                // A failed copy is reported and the loop goes on with the next track.
                ErrorReporter.report(e);
            }
        }
    }
}
