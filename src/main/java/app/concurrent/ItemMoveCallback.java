/*
 * Adapts ItemTouchHelper's drag callbacks to the small ItemMoveListener interface. ItemTouchHelper
 * asks getMovementFlags which directions are allowed, calls onMove as the dragged row passes a
 * neighbour, and calls onSelectedChanged when a drag starts or ends. This class turns those calls
 * into onItemMove and onItemSelected with adapter positions. Long-press dragging and swiping are
 * both off, so a drag begins only when the owner starts one.
 */
package app.concurrent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for the queue rows: rows are dragged up and down from their handle
 * (the owner calls ItemTouchHelper.startDrag), and every step of a drag is reported to the
 * listener, which moves the song in the service's queue and in the adapter.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public interface ItemMoveListener {
        /**
         * One step of a drag: the row at fromPosition now belongs at toPosition.
         */
        void onItemMove(int fromPosition, int toPosition);

        /**
         * A row was picked up for dragging.
         */
        default void onItemSelected(int position) {
        }

        /**
         * A row was swiped away; swiping is off, so this is not called.
         */
        default void onItemSwipe(int position) {
        }
    }

    private final ItemMoveListener listener;

    public ItemMoveCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // False, so a long press on a row does not start a drag; only an explicit startDrag call
        // does.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drag directions, and 0 for swipe, in line with isItemViewSwipeEnabled
        // returning false.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A row whose position is pending or already removed can't be moved; returning false tells
        // ItemTouchHelper that no move happened.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION)
            return false;
        // The listener must move the item in its data and notify the adapter; returning true does
        // not reorder the rows by itself. Each call's from is the row's current position, so
        // successive steps chain, e.g. (2, 3) then (3, 4).
        listener.onItemMove(from, to);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The superclass call comes first so ItemTouchHelper's own selection handling runs before
        // the listener is told.
        super.onSelectedChanged(viewHolder, actionState);
        // When a drag ends, ItemTouchHelper reports the idle state with a null holder; that case
        // is filtered out here, so only the start of a drag reaches the listener.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null)
            listener.onItemSelected(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Required because onSwiped is abstract in ItemTouchHelper.Callback; with swiping off,
        // ItemTouchHelper does not reach it.
        listener.onItemSwipe(viewHolder.getAdapterPosition());
    }
}
