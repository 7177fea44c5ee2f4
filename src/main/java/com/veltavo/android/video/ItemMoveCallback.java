package com.veltavo.android.video;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k;

/**
 * Callback for drag and drop
 * Handles the vertical movement of the items
 * in the list
 */
public class ItemMoveCallback extends k.f {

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
    public int l(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        // drag up/down, swipe start/end
        return k.f.u(3, 48);
    }

    @Override
    public boolean z(RecyclerView recyclerView, RecyclerView.c0 source, RecyclerView.c0 target) {
        // Whatever the listener returns is ignored, and every move is reported as handled.
        moveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /* We disable any action for the swipe */
    @Override
    public void C(RecyclerView.c0 viewHolder, int direction) {
    }

    @Override
    public boolean s() {
        return dragEnabled;
    }
}
