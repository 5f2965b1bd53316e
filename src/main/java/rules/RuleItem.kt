package rules

import callfilter.app.db.RuleType

/** One screening rule in the user's order, switched on or off. */
data class RuleItem(val ruleType: RuleType, var enabled: Boolean)
