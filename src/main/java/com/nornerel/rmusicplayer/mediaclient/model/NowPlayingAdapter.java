/*
 * Adapter over a local copy of the session queue. `setQueue`, `setCurrentMediaId` and
 * `setPlaybackState` each store their value and redraw every row. A swipe goes to the controller's
 * `removeQueueItem` without changing the local list. A drag swaps rows locally step by step,
 * remembering where it started and where it is now, and `endDrag` then sends the session one move
 * action. The package-private `removeItem`, `moveItem` and `endDrag` are meant for the touch
 * helper's callback. The provider supplies both that helper and the controller.
 */
package com.nornerel.rmusicplayer.mediaclient.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackController;
import com.nornerel.rmusicplayer.mediaservice.playback.PlaybackQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The session's queue as rows (title, artist, a drag handle); the playing row shows the play or
 * pause icon. A swiped row leaves the queue and a dragged one moves, through the session; the
 * session's new queue then replaces the rows.
 */
public class NowPlayingAdapter extends RecyclerView.Adapter<NowPlayingAdapter.ViewHolder> {

    public interface ItemTouchHelperProvider {
        ItemTouchHelper getItemTouchHelper();

        MediaControllerCompat getMediaController();
    }

    private final LayoutInflater inflater;
    private final ItemTouchHelperProvider provider;
    /**
     * Changed only by `setQueue` and by drag swaps.
     */
    private final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    private String currentMediaId;
    private PlaybackStateCompat playbackState;
    // the row being dragged: where it started and where it is now
    private int dragFrom = -1;
    /**
     * -1 in both fields means no drag is in progress.
     */
    private int dragTo = -1;

    public NowPlayingAdapter(Activity activity, ItemTouchHelperProvider provider) {
        this.inflater = LayoutInflater.from(activity);
        this.provider = provider;
    }

    public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
        this.queue.clear();
        // A null queue leaves the rows empty.
        if (queue != null) {
            this.queue.addAll(queue);
        }
        notifyDataSetChanged();
    }

    /** The playing track's media id as its metadata holds it (no source part). */
    public void setCurrentMediaId(String currentMediaId) {
        this.currentMediaId = currentMediaId;
        notifyDataSetChanged();
    }

    public void setPlaybackState(PlaybackStateCompat playbackState) {
        this.playbackState = playbackState;
        notifyDataSetChanged();
    }

    /** The rows' media ids, in order. */
    public ArrayList<String> getItemIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queue) {
            ids.add(item.getDescription().getMediaId());
        }
        return ids;
    }

    /**
     * Does nothing when there is no controller. The row stays in the local list until the
     * session's new queue arrives through `setQueue`.
     */
    void removeItem(int position) {
        MediaControllerCompat controller = provider.getMediaController();
        if (controller != null) {
            controller.removeQueueItem(queue.get(position).getDescription());
        }
    }

    void moveItem(int from, int to) {
        // Only the first step of a drag records its start, so `dragFrom` keeps the original row
        // while `dragTo` follows the latest step.
        if (dragFrom == -1) {
            dragFrom = from;
        }
        dragTo = to;
        // When each step is between neighbouring rows, the swaps add up to one move. Example:
        // dragging row 2 to row 5 reports (2,3), (3,4), (4,5), leaving `dragFrom` 2 and `dragTo`
        // 5, and the rows between shift up by one.
        Collections.swap(queue, from, to);
        notifyItemMoved(from, to);
    }

    /** The drag is over: the session moves the row once, from where it started. */
    void endDrag() {
        MediaControllerCompat controller = provider.getMediaController();
        // Equal values cover both "no drag" (-1, -1) and a row dropped back where it started. In
        // either case nothing is sent.
        if (controller != null && dragFrom != dragTo) {
            Bundle args = new Bundle();
            args.putInt(PlaybackController.FROM_INDEX_KEY, dragFrom);
            args.putInt(PlaybackController.TO_INDEX_KEY, dragTo);
            controller.getTransportControls().sendCustomAction(PlaybackController.ACTION_MOVE_QUEUE_ITEM, args);
        }
        // The markers reset whether or not an action was sent, so the next drag starts fresh.
        dragFrom = -1;
        dragTo = -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_queue, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaSessionCompat.QueueItem item = queue.get(position);
        holder.title.setText(item.getDescription().getTitle());
        holder.subtitle.setText(item.getDescription().getSubtitle());
        // The queue item's media id goes through `PlaybackQueue.extractId` before the comparison,
        // since the current id is compared as its metadata holds it.
        boolean current = currentMediaId != null
                && currentMediaId.equals(PlaybackQueue.extractId(item.getDescription().getMediaId()));
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        boolean playing = playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        // The play icon shows only in `STATE_PLAYING`. Any other state, including no state yet,
        // shows the pause icon.
        holder.indicator.setImageResource(playing ? R.drawable.ic_play : R.drawable.ic_pause);
        holder.handle.setOnTouchListener((v, event) -> {
            // A drag starts as soon as the handle is touched, with no long press needed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                provider.getItemTouchHelper().startDrag(holder);
            }
            // Returning false does not consume the touch, so it still reaches the row's other
            // handlers.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView indicator;
        final View handle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.media_title);
            subtitle = itemView.findViewById(R.id.media_subtitle);
            indicator = itemView.findViewById(R.id.queue_playing_indicator);
            handle = itemView.findViewById(R.id.queue_drag_handle);
        }
    }
}
