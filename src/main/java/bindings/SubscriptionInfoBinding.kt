package bindings

import android.view.LayoutInflater
import android.view.View
import callfilter.app.R
import com.google.android.material.datepicker.c_2

/** View binding of layout activity_subscription_info. */
class SubscriptionInfoBinding(val root: View, val subscriptionInfoOld: c_2) {

    companion object {
        fun inflate(inflater: LayoutInflater): SubscriptionInfoBinding {
            val root = inflater.inflate(R.layout.activity_subscription_info, null, false)
            return SubscriptionInfoBinding(root, c_2.bind(root))
        }
    }
}
