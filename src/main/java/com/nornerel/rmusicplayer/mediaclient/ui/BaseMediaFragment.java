/*
 * Subclasses supply the media id, the request bundle, the adapter and the handlers. onCreate calls
 * readArguments before createAdapter and before loading, so getMediaId and getRequestBundle
 * already hold values when the view model is asked. onSelectionChanged keeps one action mode in
 * step with the selected count and keeps the adapter for the menu actions. Edits started from the
 * mode return through editLauncher and go on either as a service start or as a custom action.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaclient.model.MediaListAdapter;
import com.nornerel.rmusicplayer.mediaclient.model.MediaResultData;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModel;
import com.nornerel.rmusicplayer.mediaclient.model.MediaViewModelFactory;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackQueue;

import java.util.ArrayList;
import java.util.List;

import common.MediaFragmentCallbacks;

/**
 * A screen that lists the children of one media id: it reads its arguments, makes its adapter,
 * loads the children from the media service and hands each result to onDataLoaded. While rows
 * are selected an action mode offers the selection actions; the tag editor's edit goes to the
 * service.
 */
public abstract class BaseMediaFragment extends Fragment {

    private MediaFragmentCallbacks fragmentHost;
    private MediaViewModel viewModel;
    /**
     * The adapter last passed to onSelectionChanged. It is null until then, and the menu actions
     * and onDestroyActionMode read it.
     */
    private MediaListAdapter selection;
    /**
     * Non-null only while the selection mode is shown; onDestroyActionMode sets it back to null,
     * so the next selection starts a new mode.
     */
    private ActionMode actionMode;
    /**
     * Registered at field initialisation, before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onMediaEdited);

    private final ActionMode.Callback selectionMode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.media_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu was not changed and needs no refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.play_selection) {
                playSelection();
            } else if (id == R.id.queue_selection) {
                queueSelection();
            } else if (id == R.id.add_selection_to_playlist) {
                addSelectionToPlaylist();
            } else if (id == R.id.download_selection) {
                downloadSelection();
            } else if (id == R.id.edit_selection) {
                editSelection();
            }
            // The chosen action has already run against the current selection. Ending the mode
            // afterwards leads to onDestroyActionMode, which clears the selection.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selection.clearSelection();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // MediaFragmentCallbacks.
        fragmentHost = (MediaFragmentCallbacks) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readArguments must come first, because createAdapter and the load below depend on what
        // it sets.
        readArguments(getArguments());
        createAdapter();
        viewModel = new ViewModelProvider(this,
                new MediaViewModelFactory(requireActivity().getApplication())).get(MediaViewModel.class);
        viewModel.load(getMediaId(), getRequestBundle());
        // The fragment itself is the lifecycle owner, not its view, so this observer lasts until
        // the fragment is destroyed.
        viewModel.results(getMediaId()).observe(this, this::onDataLoaded);
    }

    /**
     * The action mode lasts while rows are selected.
     */
    public void onSelectionChanged(MediaListAdapter adapter) {
        selection = adapter;
        // For example, three selected rows give the title "3".
        int count = adapter.getSelectedIds().size();
        if (count == 0) {
            if (actionMode != null) {
                // Finishing leads to onDestroyActionMode, which resets actionMode and clears the
                // selection.
                actionMode.finish();
            }
        } else {
            if (actionMode == null) {
                // Needs the host to be an AppCompatActivity; the mode is started once and then
                // only retitled.
                actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(selectionMode);
            }
            actionMode.setTitle(String.valueOf(count));
        }
    }

    /**
     * Opens the tag editor on the selected tracks.
     */
    void editSelection() {
        List<MediaBrowserCompat.MediaItem> items = selection.getSelectedItems();
        ArrayList<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // The editor gets bare ids as PlaybackQueue.extractId returns them, not the full media
            // ids of the list.
            ids.add(PlaybackQueue.extractId(item.getMediaId()));
        }
        Intent intent = new Intent(requireContext(), EditMusicActivity.class);
        intent.putStringArrayListExtra(EditMusicActivity.MEDIA_IDS_ARG, ids);
        intent.putExtra(EditMusicActivity.MEDIA_BUNDLE_ARG, EditMusicActivity.buildMetadataBundle(items));
        // The editor's answer arrives in onMediaEdited.
        editLauncher.launch(intent);
    }

    /**
     * The editor's edit goes to the service's tag edit job; on API 30 the editor has asked for
     * write access itself and hands back the intent that starts the service with it.
     */
    private void onMediaEdited(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data.getBooleanExtra("edit_media_api_30_action", false)) {
            requireContext().startService(data);
        } else {
            // With no callback, the job's success or failure is not reported to this screen.
            viewModel.sendCustomAction(AudioMediaService.EDIT_MEDIA_ACTION,
                    data.getBundleExtra("arg_edit_media_bundle"), null);
        }
    }

    public MediaFragmentCallbacks getFragmentHost() {
        return fragmentHost;
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        // Null until the host activity has set a media controller.
        return MediaControllerCompat.getMediaController(requireActivity());
    }

    /**
     * Options for the adapter: the ones the list is loaded with.
     */
    @Nullable
    public Bundle getAdapterOptions() {
        // Unless a subclass overrides this, the adapter gets the same options that the list was
        // loaded with.
        return getRequestBundle();
    }

    /**
     * The id that onCreate loads and observes; readArguments must have set it.
     */
    public abstract String getMediaId();

    @Nullable
    public abstract Bundle getRequestBundle();

    /**
     * Called first in onCreate with getArguments(), which may be null.
     */
    public abstract void readArguments(@Nullable Bundle bundle);

    public abstract void createAdapter();

    /**
     * Receives each result that the view model publishes for getMediaId().
     */
    public abstract void onDataLoaded(MediaResultData resultData);

    public abstract void refreshData();

    public abstract void onQueueChanged();

    public abstract void onPlaybackStarted();

    /**
     * The selection actions run from the action mode before it closes, so the selection is still
     * intact when they run.
     */
    public abstract void playSelection();

    public abstract void queueSelection();

    public abstract void addSelectionToPlaylist();

    public abstract void downloadSelection();
}
