/*
 * Finds the subscription offer views by id under one root and keeps them as fixed properties.
 */
package bindings

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import callfilter.app.R

/** The subscription offer's views; the SwipeRefreshLayout is the root. */
class SubscriptionInfoOldBinding(
    val discount: TextView, val annualPrice: TextView, val buy: Button, val monthlyPrice: TextView,
    val annualOption: RadioButton, val monthlyOption: RadioButton, val refreshLayout: SwipeRefreshLayout,
    val reloadHint: TextView,
) {

    companion object {
        /**
         * The cast throws ClassCastException unless root is a SwipeRefreshLayout. An id that is
         * not found gives null, and the non-null constructor parameters reject it with a
         * NullPointerException.
         */
        fun bind(root: View) = SubscriptionInfoOldBinding(
            root.findViewById(R.id.discount), root.findViewById(R.id.annual_price), root.findViewById(R.id.buy),
            root.findViewById(R.id.monthly_price), root.findViewById(R.id.annual_option),
            root.findViewById(R.id.monthly_option), root as SwipeRefreshLayout, root.findViewById(R.id.reload_hint),
        )
    }
}
