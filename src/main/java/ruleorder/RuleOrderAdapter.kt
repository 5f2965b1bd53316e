package ruleorder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import com.google.android.material.switchmaterial.SwitchMaterial
import listeners.RuleSelectionListener
import rules.RuleItem

/** Rows of the rule order screen: the rule's name, its switch and a drag handle. */
class RuleOrderAdapter(
    private val onMove: (Int, Int) -> Unit,
    private val selectionListener: RuleSelectionListener,
) : RecyclerView.Adapter<RuleOrderAdapter.RuleHolder>() {

    private val rows = ArrayList<RuleItem>()

    /** A list equal to the shown one (as after a drag) leaves the rows as they are. */
    var items: List<RuleItem>
        get() = rows
        set(value) {
            // After a drag the rows are already moved, and the ViewModel's new list equals them.
            // No full refresh then interrupts the drag.
            if (value != rows) {
                rows.clear()
                rows.addAll(value)
                notifyDataSetChanged()
            }
        }

    class RuleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.rule_name)
        val enabled: SwitchMaterial = view.findViewById(R.id.rule_enabled)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RuleHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rule, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RuleHolder, position: Int) {
        val item = rows[position]
        holder.name.setText(item.ruleType.title)
        // The listener comes off first, so setting isChecked while rebinding is not taken as a
        // user switch and stored.
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = item.enabled
        holder.enabled.setOnCheckedChangeListener { button, checked ->
            if (!selectionListener.onRuleSwitched(rows, holder.bindingAdapterPosition, checked)) button.isChecked = item.enabled
        }
    }

    /** A drag from one row to another: the row moves and the move is handed on. */
    fun moveItem(from: Int, to: Int) {
        // For example, rows A,B,C moved from 0 to 2: removing A gives B,C, and inserting at 2
        // gives B,C,A.
        rows.add(to, rows.removeAt(from))
        notifyItemMoved(from, to)
        // The handler gets the same from and to, so it must apply the same remove-then-insert.
        onMove(from, to)
    }
}
