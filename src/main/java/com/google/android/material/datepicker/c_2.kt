package com.google.android.material.datepicker

import android.view.View
import callfilter.app.R

/**
 * The subscription offer's views: a discount text, b annual price, c buy button, d monthly price,
 * e annual radio, f monthly radio, g the SwipeRefreshLayout (root), h reload hint.
 */
class c_2(val a: View, val b: View, val c: View, val d: View, val e: View, val f: View, val g: View, val h: View) {

    companion object {
        fun bind(root: View) = c_2(
            root.findViewById(R.id.discount), root.findViewById(R.id.annual_price), root.findViewById(R.id.buy),
            root.findViewById(R.id.monthly_price), root.findViewById(R.id.annual_option),
            root.findViewById(R.id.monthly_option), root, root.findViewById(R.id.reload_hint),
        )
    }
}
