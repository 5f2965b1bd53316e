/*
 * Inflates activity_subscription_info without a parent and binds the offer views from that same
 * root. The layout's root must therefore be the SwipeRefreshLayout that
 * SubscriptionInfoOldBinding.bind casts it to.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import callfilter.app.R

/** View binding of layout activity_subscription_info. */
class SubscriptionInfoBinding(val root: View, val subscriptionInfoOld: SubscriptionInfoOldBinding) {

    companion object {
        fun inflate(inflater: LayoutInflater): SubscriptionInfoBinding {
            val root = inflater.inflate(R.layout.activity_subscription_info, null, false)
            return SubscriptionInfoBinding(root, SubscriptionInfoOldBinding.bind(root))
        }
    }
}
