package com.nornerel.rmusicplayer.mediaclient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModelFactory;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.equalizer.ui.ThemedActivity;

/**
 * The playlist picker for the tracks of EXTRA_MEDIA_IDS (MediaStore ids): it lists the playlists
 * and offers a new one, and hands the tracks to the service's playlist jobs. Its result:
 * EXTRA_PLAYLIST_ID is EXISTING_PLAYLIST_ID for a playlist of the list; for a new playlist it is
 * the playlist's id, and EXTRA_MEDIA_IDS its name.
 */
public class AddToPlayListActivity extends ThemedActivity {
    public static final String EXTRA_PLAYLIST_ID = "extra_playlist_id";
    public static final String EXTRA_MEDIA_IDS = "extra_media_ids";
    public static final String EXISTING_PLAYLIST_ID = "existing_playlist_id";

    private MediaViewModel viewModel;
    private ArrayList<String> mediaIds;
    private List<MediaBrowserCompat.MediaItem> playlists = new ArrayList<>();
    // the playlist being made: its name and the ids there were before; it is the new id of that name
    private String newName;
    private final Set<String> idsBefore = new HashSet<>();
    private boolean created;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_playlist);
        mediaIds = getIntent().getStringArrayListExtra(EXTRA_MEDIA_IDS);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.playlists);
        list.setAdapter(names);
        // The position indexes playlists, which the names adapter mirrors in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> addTo(playlists.get(position).getMediaId()));
        EditText name = findViewById(R.id.new_playlist_name);
        findViewById(R.id.new_playlist_button).setOnClickListener(v -> create(name.getText().toString().trim()));
        viewModel = new ViewModelProvider(this, new MediaViewModelFactory(getApplication())).get(MediaViewModel.class);
        // The list is observed rather than read once, so a playlist made here shows up in a later
        // result.
        viewModel.load("_BROWSABLE_PLAYLIST_", null);
        viewModel.results("_BROWSABLE_PLAYLIST_").observe(this, result -> {
            playlists = result.getItems();
            names.clear();
            for (MediaBrowserCompat.MediaItem playlist : playlists) {
                names.add(playlist.getDescription().getTitle().toString());
            }
            // A new list may be the first one to hold the just-created playlist.
            finishIfCreated();
        });
    }

    private Bundle jobExtras() {
        Bundle extras = new Bundle();
        extras.putStringArrayList(AudioMediaService.MEDIA_IDS_KEY, mediaIds);
        return extras;
    }

    private void addTo(String playlistId) {
        Bundle extras = jobExtras();
        extras.putString(AudioMediaService.PLAYLIST_ID_KEY, playlistId);
        viewModel.sendCustomAction(AudioMediaService.ADD_TO_PLAYLIST_ACTION, extras,
                new JobCallback() {
                    @Override
                    public void onResult(String action, Bundle extras, Bundle resultData) {
                        // For an existing playlist only the marker is returned, never its id.
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLAYLIST_ID, EXISTING_PLAYLIST_ID));
                        finish();
                    }
                });
    }

    private void create(String name) {
        // The ids present before the job let finishIfCreated tell the new playlist from an older
        // one with the same name.
        newName = name;
        for (MediaBrowserCompat.MediaItem playlist : playlists) {
            idsBefore.add(playlist.getMediaId());
        }
        Bundle extras = jobExtras();
        extras.putString(AudioMediaService.PLAYLIST_NAME_KEY, name);
        viewModel.sendCustomAction(AudioMediaService.CREATE_PLAYLIST_ACTION, extras,
                new JobCallback() {
                    @Override
                    public void onResult(String action, Bundle extras, Bundle resultData) {
                        // The job has answered. If the list already holds the playlist this
                        // finishes now, otherwise on a later list result.
                        created = true;
                        finishIfCreated();
                    }
                });
    }

    /**
     * A playlist job's answer: when the service refuses the job, the picker says so and stays open.
     */
    private abstract class JobCallback extends MediaBrowserCompat.CustomActionCallback {
        @Override
        public void onError(String action, Bundle extras, Bundle data) {
            Toast.makeText(AddToPlayListActivity.this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The job's answer and the playlist's row in the list may come in either order.
     */
    private void finishIfCreated() {
        // Until the job answers, no list is searched, so nothing is matched early.
        if (!created) {
            return;
        }
        for (MediaBrowserCompat.MediaItem playlist : playlists) {
            // The name was trimmed before it was stored, so it is compared as trimmed with the
            // title.
            if (!idsBefore.contains(playlist.getMediaId())
                    && newName.equals(playlist.getDescription().getTitle().toString())) {
                // For a new playlist, EXTRA_MEDIA_IDS carries the playlist's name, not track ids.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLAYLIST_ID, playlist.getMediaId())
                        .putExtra(EXTRA_MEDIA_IDS, newName));
                finish();
                return;
            }
        }
    }
}
