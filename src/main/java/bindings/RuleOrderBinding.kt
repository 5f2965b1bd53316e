package bindings

import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R

/** View binding of layout activity_rule_order: its root is the rule list. */
class RuleOrderBinding(val root: RecyclerView, val ruleList: RecyclerView) {

    companion object {
        fun inflate(inflater: LayoutInflater): RuleOrderBinding {
            // Inflated with no parent, so the layout's root must itself be the RecyclerView, or
            // this cast fails.
            val list = inflater.inflate(R.layout.activity_rule_order, null, false) as RecyclerView
            return RuleOrderBinding(list, list)
        }
    }
}
