package androidx.recyclerview.widget

import android.view.LayoutInflater
import callfilter.app.R

/** View binding of layout activity_rule_order: its root is the rule list (a). */
class v0_2(val root: RecyclerView, val a: RecyclerView) {

    companion object {
        fun inflate(inflater: LayoutInflater): v0_2 {
            val list = inflater.inflate(R.layout.activity_rule_order, null, false) as RecyclerView
            return v0_2(list, list)
        }
    }
}
