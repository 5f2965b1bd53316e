package ruleorder

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import lists.ListReader
import rules.RuleItem

/** The screening rules in their stored order. */
class RuleOrderViewModel(application: Application) : AndroidViewModel(application) {

    private val ruleList = MutableStateFlow<List<RuleItem>>(ListReader(application).readRules())
    val rules: StateFlow<List<RuleItem>> = ruleList

    /** Moves the rule at from to to, and stores the new order. */
    fun onMove(context: Context, from: Int, to: Int) {
        val moved = ruleList.value.toMutableList()
        // Same remove-then-insert as the adapter's moveItem, so the two lists stay equal.
        moved.add(to, moved.removeAt(from))
        ListReader(context).writeRules(moved)
        // Set after storing. The new list equals the adapter's rows, so the adapter skips a
        // refresh.
        ruleList.value = moved
    }
}
