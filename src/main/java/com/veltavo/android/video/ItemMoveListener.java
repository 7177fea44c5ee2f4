package com.veltavo.android.video;

/**
 * Listener for drag and drop
 */
public interface ItemMoveListener {
    /**
     * Moves an item in the list
     *
     * @param fromPosition position the item is dragged from
     * @param toPosition   position the item is dragged to
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
