/*
 * Turns touch gestures on the queue list into queue edits through ItemTouchHelper. A long press
 * starts a drag, and each accepted swap goes to adapter.moveItem; a swipe goes to
 * adapter.removeItem. When either gesture settles, clearView restores the row, has the adapter
 * save the queue and refreshes the host's counter. Rows whose holders implement ItemTouchHolder
 * are told when they are picked up and released.
 */
package com.music.library.manager.musicaf.callback;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.library.manager.musicaf.SongsQueueFragment;
import com.music.library.manager.musicaf.adapter.SongsQueueAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final SongsQueueAdapter adapter;
    private final SongsQueueFragment host;

    public ItemTouchCallback(SongsQueueAdapter adapter, SongsQueueFragment host){
        this.adapter = adapter;
        this.host = host;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The swipe is drawn here instead of by the default, and opacity falls linearly with
        // distance: a 400-pixel-wide row swiped 100 pixels either way has alpha 0.75 and reaches 0
        // at 400.
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no swap happens, so a row can only trade places with rows of its
        // own view type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Notify the adapter of the move
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Runs on each accepted swap during the drag, not only when the row is dropped.
        host.updateCounter();
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Specify the directions of movement
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager, so both get swipe flags of 0 here and
            // rows can only be dragged up or down.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * The position is read when the swipe completes, and storage is written later in clearView.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the adapter of the dismissal
        adapter.removeItem(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Holders that do not implement ItemTouchHolder still move; they just get no selection
            // callback.
            if (viewHolder instanceof ItemTouchHolder) {
                ItemTouchHolder itemViewHolder = (ItemTouchHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // onChildDraw lowered the alpha during a swipe, and without this reset a recycled holder
        // could show a later row faded.
        viewHolder.itemView.setAlpha(1.0f);
        // Tell the view holder it's time to restore the idle state
        if (viewHolder instanceof ItemTouchHolder) {
            ItemTouchHolder itemViewHolder = (ItemTouchHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
        // Saves the queue after any drag or swipe ends so the stored order matches the list.
        adapter.saveQueue();
        // Runs after swipes as well, which onMove never sees, so the counter follows removals too.
        host.updateCounter();
    }
}
