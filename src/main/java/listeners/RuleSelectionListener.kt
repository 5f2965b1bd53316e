package listeners

import android.content.Intent
import callfilter.app.RuleOrderActivity
import callfilter.app.SubscriptionInfoActivity
import callfilter.app.db.RuleType
import lists.ListReader
import rules.RuleItem

/** Switches a rule on or off and stores it; the CLOUD rule needs a subscription. */
class RuleSelectionListener(private val isSubscribed: Boolean, private val activity: RuleOrderActivity) {

    /** False when the switch must go back: CLOUD without a subscription opens the subscription screen instead. */
    fun onRuleSwitched(rules: List<RuleItem>, position: Int, enabled: Boolean): Boolean {
        val rule = rules[position]
        // Only switching CLOUD on is gated; switching it off always goes through.
        if (enabled && rule.ruleType == RuleType.CLOUD && !isSubscribed) {
            activity.activityResultLauncher.launch(Intent(activity, SubscriptionInfoActivity::class.java))
            return false
        }
        rule.enabled = enabled
        // The whole list is stored each time, so the order and every switch are saved together.
        ListReader(activity).writeRules(rules)
        return true
    }
}
