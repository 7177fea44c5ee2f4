package com.veltavo.android.video;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Callback for drag and drop
 * Handles the vertical movement of the items
 * in the list
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener moveListener;
    private boolean dragEnabled;

    /**
     * Whether dragging is allowed is fixed here; nothing in this class changes it later.
     */
    public ItemMoveCallback(ItemMoveListener moveListener, boolean dragEnabled) {
        this.moveListener = moveListener;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up/down, no swipe
        return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Whatever the listener returns is ignored, and every move is reported as handled.
        moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /* We disable any action for the swipe */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }
}
