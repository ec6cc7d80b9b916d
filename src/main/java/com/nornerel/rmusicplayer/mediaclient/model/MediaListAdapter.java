/*
 * Abstract list adapter holding its own copy of media items and a selection kept as media ids.
 * `updateItems` replaces every row. Each bind sets a tap handler that reports the item, and a
 * long-press handler that toggles the item's id and tells the listener. `clearSelection` empties
 * the selection, redraws and tells the listener. Because the selection holds ids rather than
 * positions, it survives `updateItems` for ids still in the new list.
 */
package com.nornerel.rmusicplayer.mediaclient.model;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerel.rmusicplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of media items (title and subtitle); a tap reports the item to the listener, a long press
 * selects or deselects the row.
 */
public abstract class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ViewHolder> {

    public interface MediaItemListener {
        void onItemClicked(MediaBrowserCompat.MediaItem mediaItem);

        void onSelectionCleared();

        void onListScrolled();

        /**
         * The rows selected by long presses changed; the adapter holds them.
         */
        void onSelectionChanged(MediaListAdapter adapter);
    }

    private final LayoutInflater inflater;
    private final MediaItemListener listener;
    /**
     * A private copy, so later changes to the list passed in do not reach the rows.
     */
    private final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    // Media ids of the selected rows; a long press toggles a row.
    private final ArrayList<String> selectedIds = new ArrayList<>();

    protected MediaListAdapter(Context context, MediaItemListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The selection is not touched here. Selected ids missing from the new items stay selected but
     * do not appear in `getSelectedItems`.
     */
    public void updateItems(List<MediaBrowserCompat.MediaItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy. Changing it changes the selection without redrawing any
     * rows.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * The selected items, in list order.
     */
    public List<MediaBrowserCompat.MediaItem> getSelectedItems() {
        List<MediaBrowserCompat.MediaItem> selected = new ArrayList<>();
        // Walks the items rather than the ids, so the result follows list order, not the order
        // rows were long-pressed.
        for (MediaBrowserCompat.MediaItem item : items) {
            if (selectedIds.contains(item.getMediaId())) {
                selected.add(item);
            }
        }
        return selected;
    }

    public void clearSelection() {
        selectedIds.clear();
        // Every row is redrawn so that each one's activated state drops, and then the listener is
        // told.
        notifyDataSetChanged();
        listener.onSelectionCleared();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaBrowserCompat.MediaItem item = items.get(position);
        holder.title.setText(item.getDescription().getTitle());
        holder.subtitle.setText(item.getDescription().getSubtitle());
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(item));
        // Holders are recycled, so the activated state is set on every bind from the selection
        // rather than kept on the view.
        holder.itemView.setActivated(selectedIds.contains(item.getMediaId()));
        holder.itemView.setOnLongClickListener(v -> {
            // `remove` returns false when the id was absent, and only then is it added: a toggle.
            // Example: ids [x], long press y gives [x, y], and long press x then gives [y].
            if (!selectedIds.remove(item.getMediaId())) {
                selectedIds.add(item.getMediaId());
            }
            // Only the pressed view is redrawn, not the whole list.
            v.setActivated(selectedIds.contains(item.getMediaId()));
            listener.onSelectionChanged(this);
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.media_title);
            subtitle = itemView.findViewById(R.id.media_subtitle);
        }
    }
}
