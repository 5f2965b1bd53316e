package callfilter.app.db

import callfilter.app.R

/** The screening rules, one per handler of the screening service, in their default order. */
enum class RuleType(val title: Int) {
    /**
     * This order is readRules' default. Names are stored and read back with valueOf, so renaming
     * one breaks stored orders.
     */
    WHITE_LIST(R.string.rule_white_list),
    BLACK_LIST(R.string.rule_black_list),
    CONTACTS(R.string.rule_contacts),
    EXPECT_CONTACTS(R.string.rule_expect_contacts),
    CLOUD(R.string.rule_cloud),
    COMMUNITY(R.string.rule_community),
}
