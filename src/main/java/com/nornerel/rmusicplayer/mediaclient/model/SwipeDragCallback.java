/*
 * Hooks a NowPlayingAdapter into ItemTouchHelper. Vertical drags call moveItem with the from and
 * to positions, horizontal swipes call removeItem, and clearView calls endDrag once a gesture
 * ends. onChildDraw paints the swipe backdrop, then lets the default drawing move the row. The two
 * Paints are set once in the constructor and reused for every frame.
 */
package com.nornerel.rmusicplayer.mediaclient.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Queue rows: a swipe either way removes the row, a drag (long press or the handle) moves it.
 * While a row is swiped, the uncovered space shows the background colour and a "Remove" word in
 * the foreground colour.
 */
public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final NowPlayingAdapter adapter;
    private final Paint background = new Paint();
    private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeDragCallback(NowPlayingAdapter adapter, int backgroundColor, int foregroundColor) {
        this.adapter = adapter;
        background.setColor(backgroundColor);
        foreground.setColor(foregroundColor);
        // Paint text size is in pixels, so the label does not scale with screen density.
        foreground.setTextSize(36);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The first flags are for dragging and the second for swiping; START | END lets a swipe go
        // either way.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the move happened, so the drag carries on from
        // the target's position.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so both swipe directions remove the row.
        adapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs when any drag or swipe ends, so endDrag is called after swipes too.
        adapter.endDrag();
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // dX is 0 while the row rests, and a drag should get no backdrop, so nothing is drawn in
        // those cases.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View row = viewHolder.itemView;
            // For a row spanning 0 to 1080, dX = 300 gives a rect from 0 to 300, and dX = -300
            // gives one from 780 to 1080. Either way, the rect is the strip the row has uncovered.
            float left = dX > 0 ? row.getLeft() : row.getRight() + dX;
            float right = dX > 0 ? row.getLeft() + dX : row.getRight();
            c.drawRect(left, row.getTop(), right, row.getBottom(), background);
            // The word starts 24 px inside the strip, and its baseline sits 12 px below the row's
            // middle. With top 200 and height 120, that baseline is 272.
            c.drawText("Remove", left + 24, row.getTop() + row.getHeight() / 2f + 12, foreground);
        }
        // super applies the translation that makes the row follow the finger, so it must run for
        // every action state.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
