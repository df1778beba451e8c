/*
 * Turns ItemTouchHelper drag gestures into AudioAdapter calls. Each drag step moves one row within
 * the adapter's own list. When the dragged row is released, the adapter passes on the whole order.
 */
package util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AudioAdapter;

/**
 * Lets rows be dragged up and down after a long press; no swipe.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {
    private final AudioAdapter adapter;

    public ItemMoveCallback(AudioAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Vertical drag flags only, and 0 for swipe, so no swipe direction is ever reported to
        // onSwiped.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move took place, so the next step is measured
        // from the row's new adapter position.
        adapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super resets the dragged view first. clearView also runs when a drag ends without any
        // move, so the order is passed on then as well.
        super.clearView(recyclerView, viewHolder);
        adapter.onRowClear();
    }
}
