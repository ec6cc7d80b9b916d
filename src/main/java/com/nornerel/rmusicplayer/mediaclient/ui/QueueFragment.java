/*
 * Shows the player's queue as a list that can be reordered or swiped through an ItemTouchHelper,
 * and keeps that list in step with the media session. onAttach takes the host as a
 * ToolbarController, onCreate builds the adapter and touch helper, and onCreateView attaches both
 * to the RecyclerView, so the view setup depends on that order. When a media controller connects,
 * the adapter is seeded with the current queue, metadata and playback state, and a callback then
 * pushes later changes into the same adapter until disconnection unregisters it. The menu either
 * opens a chooser to add music or asks the session to clear the queue.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import app.equalizer.ui.ToolbarController;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaclient.model.NowPlayingAdapter;
import com.nornerel.rmusicplayer.mediaclient.model.SwipeDragCallback;
import com.nornerel.rmusicplayer.mediaservice.playback.LifecycleControllerCallback;

import java.util.List;

public class QueueFragment extends MediaControllerFragment
    implements NowPlayingAdapter.ItemTouchHelperProvider {
  private ToolbarController toolbarController;
  private NowPlayingAdapter adapter;
  private ItemTouchHelper itemTouchHelper;

  /**
   * Built as a field when the fragment is created, before onCreate. It touches adapter only when a
   * session event arrives, and it receives events only while registered, from
   * onMediaControllerConnected to onMediaControllerDisconnected.
   */
  private final MediaControllerCompat.Callback mediaControllerCallback =
      new LifecycleControllerCallback(getLifecycle()) {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
          updateMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
          updatePlaybackState(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
          // Hands the new queue straight to the adapter. A reorder or removal made through the
          // session comes back to the list this way.
          adapter.setQueue(queue);
        }
      };

  /**
   * Non-null metadata gives its media id to the adapter. Null metadata clears the adapter's
   * current media id, so no item from an earlier track stays marked as current.
   */
  private void updateMetadata(MediaMetadataCompat metadata) {
    if (metadata != null) {
      String currentMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
      adapter.setCurrentMediaId(currentMediaId);
    } else {
      adapter.setCurrentMediaId(null);
    }
  }

  private void updatePlaybackState(PlaybackStateCompat state) {
    adapter.setPlaybackState(state);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Rethrows with a message that names the host. A host that lacks ToolbarController then fails
    // at attach time instead of later in onCreateView.
    try {
      toolbarController = (ToolbarController) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement ToolbarController");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the framework does not call onCreateOptionsMenu or onOptionsItemSelected
    // for this fragment.
    setHasOptionsMenu(true);

    // The adapter gets this fragment as its ItemTouchHelperProvider and reaches the touch helper
    // through getItemTouchHelper. That method returns null until the lines below run.
    adapter = new NowPlayingAdapter(getActivity(), this);
    // SwipeDragCallback gets the adapter together with the two swipe colours read from resources.
    SwipeDragCallback callback = new SwipeDragCallback(adapter,
                                                       getResources().getColor(R.color.swipe_background),
                                                       getResources().getColor(R.color.swipe_foreground));
    itemTouchHelper = new ItemTouchHelper(callback);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_now_playing, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.fragment_queue, container, false);

    Toolbar toolbar = contentView.findViewById(R.id.toolbar);
    // Relies on onAttach having set toolbarController; onCreateView always runs after attach, so
    // it is non-null here.
    toolbarController.setupToolbar(toolbar, getActivity().getResources().getString(R.string.now_playing_queue_title));

    RecyclerView nowPlayingView = contentView.findViewById(R.id.now_playing_view);
    nowPlayingView.setLayoutManager(new LinearLayoutManager(getContext()));
    nowPlayingView.setAdapter(adapter);
    // Binds the gestures defined by SwipeDragCallback to this list.
    itemTouchHelper.attachToRecyclerView(nowPlayingView);

    MainActivity.setupWindow(contentView, false, true);

    return contentView;
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.now_playing_add_music:
        Context context = getContext();
        Intent intent = new Intent(context, PlayListMusicChooserActivity.class);
        // Opens the chooser in queue mode with a title. SELECTED_IDS_KEY carries the ids already
        // in the queue, taken from the adapter.
        intent.putExtra(PlayListMusicChooserActivity.MODE_KEY, PlayListMusicChooserActivity.MODE_QUEUE);
        intent.putExtra(PlayListMusicChooserActivity.TITLE_KEY, getString(R.string.add_music));
        intent.putExtra(PlayListMusicChooserActivity.SELECTED_IDS_KEY, adapter.getItemIds());
        startActivity(intent);
        return true;
      case R.id.now_playing_clear:
        MediaControllerCompat controller = getMediaController();
        // With no connected controller the clear request is dropped, yet the menu item still
        // counts as handled.
        if (controller != null) {
          MediaControllerCompat.TransportControls controls = controller.getTransportControls();
          // Custom session action handled by the playback service to empty the queue
          controls.sendCustomAction("_clear_queue_controller_action_", null);
        }
        return true;
    }
    // Any item not matched above falls through to the default handling.
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public ItemTouchHelper getItemTouchHelper() {
    return itemTouchHelper;
  }

  @Override
  void onMediaControllerConnected(@NonNull MediaControllerCompat mediaController) {
    super.onMediaControllerConnected(mediaController);
    // The current queue is loaded before the callback is registered, and the metadata and playback
    // state are read right after. Callbacks report only later changes, so without these reads the
    // list would stay stale until the next session event.
    adapter.setQueue(mediaController.getQueue());
    mediaController.registerCallback(mediaControllerCallback);

    updateMetadata(mediaController.getMetadata());
    updatePlaybackState(mediaController.getPlaybackState());
  }

  @Override
  void onMediaControllerDisconnected(@NonNull MediaControllerCompat mediaController) {
    // Stops further session events from reaching the adapter through the callback.
    mediaController.unregisterCallback(mediaControllerCallback);
  }

  @Override
  public MediaControllerCompat getMediaController() {
    // Delegates to MediaControllerFragment. The result can be null, which the clear action checks
    // for.
    return super.getMediaController();
  }
}
