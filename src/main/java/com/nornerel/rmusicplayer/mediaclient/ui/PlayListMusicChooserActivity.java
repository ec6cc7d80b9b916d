/*
 * Connects its own MediaBrowserCompat to AudioMediaService, subscribes to the root and fills a
 * multiple-choice ListView whose rows match items by index. Check marks are restored by comparing
 * bare ids against SELECTED_IDS_KEY. The done button builds the new queue and sends
 * ACTION_REPLACE_QUEUE through a controller made from the session token. In any other mode, or
 * before the connection, it only finishes. done reads items and the list's check states by the
 * same index, so the two must stay in step.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackQueue;

import java.util.ArrayList;
import java.util.List;

import app.equalizer.ui.ThemedActivity;

/**
 * Lists all music with a check box each; the tracks of SELECTED_IDS_KEY (media ids) start
 * checked. In the MODE_QUEUE mode (the queue's "add music") its button makes the checked tracks
 * the session's queue: the ones that were there keep their order and the others follow.
 */
public class PlayListMusicChooserActivity extends ThemedActivity {
    public static final String MODE_KEY = "chooser_mode_key";
    public static final String MODE_QUEUE = "chooser_mode_queue";
    public static final String TITLE_KEY = "chooser_title_key";
    public static final String SELECTED_IDS_KEY = "chooser_selected_ids_key";

    /**
     * Connected in onCreate and disconnected in onDestroy.
     */
    private MediaBrowserCompat mediaBrowser;
    private ListView listView;
    /**
     * Holds the root's children in the same order as the list rows.
     */
    private final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_chooser);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(TITLE_KEY));
        listView = findViewById(R.id.chooser_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.chooser_done).setOnClickListener(v -> done());

        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioMediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // If the root's children are delivered again, showItems rebuilds the list
                        // and resets the check marks from the intent, which drops any checks the
                        // user made.
                        mediaBrowser.subscribe(mediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                            @Override
                            public void onChildrenLoaded(@NonNull String parentId,
                                                         @NonNull List<MediaBrowserCompat.MediaItem> children) {
                                showItems(children);
                            }
                        });
                    }
                }, null);
        mediaBrowser.connect();
    }

    @Override
    protected void onDestroy() {
        mediaBrowser.disconnect();
        super.onDestroy();
    }

    private void showItems(List<MediaBrowserCompat.MediaItem> children) {
        items.clear();
        items.addAll(children);
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        // A new adapter clears all check states, so the loop below sets each row's state from
        // scratch.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        List<String> selected = selectedIds();
        for (int i = 0; i < items.size(); i++) {
            // Both sides are reduced to bare ids, since SELECTED_IDS_KEY holds full media ids.
            listView.setItemChecked(i, selected.contains(PlaybackQueue.extractId(items.get(i).getMediaId())));
        }
    }

    /** The ids (no source part) of SELECTED_IDS_KEY, in order. */
    private List<String> selectedIds() {
        ArrayList<String> mediaIds = getIntent().getStringArrayListExtra(SELECTED_IDS_KEY);
        // A missing extra gives an empty list, so no row starts checked.
        return mediaIds == null ? new ArrayList<>() : PlaybackQueue.extractIds(mediaIds);
    }

    private void done() {
        // Before the browser connects, no queue is sent and the screen just closes.
        if (MODE_QUEUE.equals(getIntent().getStringExtra(MODE_KEY)) && mediaBrowser.isConnected()) {
            List<String> checked = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (listView.isItemChecked(i)) {
                    checked.add(items.get(i).getMediaId());
                }
            }
            // Tracks that were selected keep their old order. For example, take selected bare ids
            // A, B, C and checked rows mC, mA, mD with bare ids C, A, D. This loop gives mA, mC (B
            // is unchecked), and the next loop appends mD.
            ArrayList<String> queue = new ArrayList<>();
            for (String id : selectedIds()) {
                for (String mediaId : checked) {
                    if (id.equals(PlaybackQueue.extractId(mediaId))) {
                        queue.add(mediaId);
                    }
                }
            }
            // Skips tracks that the first loop has already placed, so each checked row appears
            // once.
            for (String mediaId : checked) {
                if (!queue.contains(mediaId)) {
                    queue.add(mediaId);
                }
            }
            Bundle args = new Bundle();
            args.putStringArrayList(PlaybackController.MEDIA_IDS_KEY, queue);
            // A fresh controller is built from the session token just for this one action.
            new MediaControllerCompat(this, mediaBrowser.getSessionToken()).getTransportControls()
                    .sendCustomAction(PlaybackController.ACTION_REPLACE_QUEUE, args);
        }
        // Finishes in every case without setting a result.
        finish();
    }
}
