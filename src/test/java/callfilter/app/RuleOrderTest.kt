/*
 * Drives RuleOrderActivity under Robolectric and checks its rows against the rules stored through
 * ListReader. launch builds the screen, lays out its RecyclerView and returns every row view. The
 * tests then drag rows with RuleTouchCallback.onMove, click switches, and press Back or Up.
 */
package callfilter.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.db.RuleType.*
import com.google.android.material.switchmaterial.SwitchMaterial
import lists.ListReader
import listeners.RuleTouchCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import rules.RuleItem

/** The rule order screen: its rows, drags, switches, Back and Up. */
@RunWith(RobolectricTestRunner::class)
class RuleOrderTest {

    /**
     * A getter, so the application is fetched on each use rather than held in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Launches the screen and returns it with its laid-out rows. */
    private fun launch(): Triple<RuleOrderActivity, RecyclerView, List<View>> {
        // The view model factory keeps the first test's application in a static field.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "sInstance", null)
        val activity = Robolectric.buildActivity(RuleOrderActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rv = activity.findViewById<RecyclerView>(R.id.rule_order)
        // Measuring and laying out in a 1000 by 5000 box makes the RecyclerView bind a holder for
        // each of the six rows. Without it, findViewHolderForAdapterPosition returns null and the
        // !! below throws.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return Triple(activity, rv, (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView })
    }

    @Test
    fun rowsShowDefaultsThenStoredOrder() {
        // With nothing stored, this order is expected, with EXPECT_CONTACTS the only rule switched
        // off.
        val defaults = listOf(WHITE_LIST, BLACK_LIST, CONTACTS, EXPECT_CONTACTS, CLOUD, COMMUNITY)
        val stored = listOf(COMMUNITY, CLOUD, EXPECT_CONTACTS, CONTACTS, BLACK_LIST, WHITE_LIST)
        // The loop runs twice. The first pass writes nothing and checks the defaults. The second
        // stores the reversed order with its own switch states. Each pass launches a fresh
        // activity.
        for ((order, on) in listOf(defaults to listOf(1, 1, 1, 0, 1, 1), stored to listOf(0, 0, 1, 0, 1, 0))) {
            if (order == stored) ListReader(app).writeRules(order.indices.map { RuleItem(order[it], on[it] == 1) })
            val rows = launch().third
            assertEquals(order.map { app.getString(it.title) }, rows.map { it.findViewById<TextView>(R.id.rule_name).text.toString() })
            assertEquals(on.map { it == 1 }, rows.map { it.findViewById<SwitchMaterial>(R.id.rule_enabled).isChecked })
        }
    }

    @Test
    fun dragMovesRowAndStoresOrder() {
        val (activity, rv) = launch()
        // Moving position 0 onto 2 is expected to put WHITE_LIST at index 2 and shift BLACK_LIST
        // and CONTACTS up by one, both on screen and in storage.
        RuleTouchCallback(activity).onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(2)!!)
        shadowOf(Looper.getMainLooper()).idle()
        // Lays out again so the holders match the moved items before they are read.
        rv.layout(0, 0, 1000, 5000)
        assertEquals(app.getString(WHITE_LIST.title), rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.rule_name).text.toString())
        assertEquals(listOf(BLACK_LIST, CONTACTS, WHITE_LIST, EXPECT_CONTACTS, CLOUD, COMMUNITY), ListReader(app).readRules().map { it.ruleType })
    }

    @Test
    fun switchesStoreStateAndCloudNeedsSubscription() {
        // Stores the current rules with only CLOUD off, so clicking the cloud switch tries to turn
        // it on.
        ListReader(app).writeRules(ListReader(app).readRules().onEach { it.enabled = it.ruleType != CLOUD })
        val (activity, _, rows) = launch()
        rows[0].findViewById<SwitchMaterial>(R.id.rule_enabled).performClick()
        assertEquals(RuleItem(WHITE_LIST, false), ListReader(app).readRules()[0])

        // Index 4 is CLOUD in the default order stored above.
        val cloud = rows[4].findViewById<SwitchMaterial>(R.id.rule_enabled)
        cloud.performClick()
        // Turning CLOUD on without a subscription is expected to open SubscriptionInfoActivity for
        // a result and to leave both the switch and the stored rule off.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SubscriptionInfoActivity::class.java.name, started.component!!.className)
        assertFalse(cloud.isChecked)
        assertEquals(RuleItem(CLOUD, false), ListReader(app).readRules()[4])
    }

    @Test
    fun backAndUpCloseScreen() {
        val back = launch().first
        // Back goes through the dispatcher, the same path a real Back press takes.
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
        val up = launch().first
        up.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(up.isFinishing)
    }
}
