package listeners

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.RuleOrderActivity
import ruleorder.RuleOrderAdapter

/** Drags rows of the rule order screen up and down; the adapter moves the row and stores the order. */
class RuleTouchCallback(val activity: RuleOrderActivity) :
    ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

    /**
     * Called each time the dragged row passes over another, so a long drag moves one row at a
     * time.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        (recyclerView.adapter as RuleOrderAdapter).moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        // True tells ItemTouchHelper the move happened, so the drag goes on from the new place.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // No swipe directions are given, so rows are never swiped.
    }
}
