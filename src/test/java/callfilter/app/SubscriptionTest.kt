/*
 * Launches SubscriptionInfoActivity over BillingStore and checks prices, the discount badge, the
 * reload hint and purchases. BillingStore.available decides whether the connection succeeds, and
 * paid decides which purchases succeed. Both are global, so resetStore restores them after each
 * test. A stored subscription sends the user on to SubscriptionManagerActivity.
 */
package callfilter.app

import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import billing.BillingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The subscription offer and manager screens over the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): SubscriptionInfoActivity {
        val activity = Robolectric.buildActivity(SubscriptionInfoActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @After
    fun resetStore() {
        // BillingStore keeps this state across tests, so it is reset here or a failed test would
        // affect the next one.
        BillingStore.available = true
        BillingStore.paid.clear()
    }

    @Test
    fun pricesShownOnceConnectedElseDashesUntilRefresh() {
        val a = launch()
        val annual = a.findViewById<TextView>(R.id.annual_price).text as Spanned
        // The annual text is a struck-through figure, then the price. The first five characters,
        // "35.88", carry the strike; 35.88 is twelve times the monthly 2.99.
        assertEquals("35.88 $6.99", annual.toString())
        assertEquals(1, annual.getSpans(0, 5, StrikethroughSpan::class.java).size)
        assertEquals("$2.99", a.findViewById<TextView>(R.id.monthly_price).text.toString())
        assertEquals(app.getString(R.string.discount_percent, 81), a.findViewById<TextView>(R.id.discount).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.reload_hint).visibility)
        // Without a subscription, no other screen is started.
        assertNull(shadowOf(a).nextStartedActivity)

        // With no connection, both prices are expected to show "--" and the reload hint to appear.
        BillingStore.available = false
        val b = launch()
        assertEquals("--", b.findViewById<TextView>(R.id.annual_price).text.toString())
        assertEquals("--", b.findViewById<TextView>(R.id.monthly_price).text.toString())
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.reload_hint).visibility)

        BillingStore.available = true
        val swipe = b.findViewById<SwipeRefreshLayout>(R.id.subscription_info)
        swipe.isRefreshing = true
        // Setting isRefreshing does not call the listener, so the test takes the listener by
        // reflection and calls it directly. The refresh is expected to reload the prices, hide the
        // hint and stop the spinner.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals("35.88 $6.99", b.findViewById<TextView>(R.id.annual_price).text.toString())
        assertEquals(View.GONE, b.findViewById<View>(R.id.reload_hint).visibility)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun buyPurchasesChosenPlan() {
        val a = launch()
        val sp = app.getSharedPreferences("Settings", 0)
        val badge = a.findViewById<TextView>(R.id.discount)
        // Choosing the monthly plan is expected to change the badge to 58 percent.
        a.findViewById<View>(R.id.monthly_option).performClick()
        assertEquals(app.getString(R.string.discount_percent, 58), badge.text.toString())
        a.findViewById<View>(R.id.buy).performClick()
        // p1m is not yet in paid, so the store answers false, and that false is stored.
        assertFalse(sp.getBoolean("isSubscribed", true))
        BillingStore.paid.add("p1m")
        a.findViewById<View>(R.id.buy).performClick()
        assertTrue(sp.getBoolean("isSubscribed", false))

        a.findViewById<View>(R.id.annual_option).performClick()
        assertEquals(app.getString(R.string.discount_percent, 81), badge.text.toString())
        a.findViewById<View>(R.id.buy).performClick()
        // p1y was never paid, so the store's false answer replaces the true stored for the monthly
        // plan.
        assertFalse(sp.getBoolean("isSubscribed", true))
    }

    @Test
    fun subscriberIsSentToManager() {
        app.getSharedPreferences("Settings", 0).edit().putBoolean("isSubscribed", true).commit()
        val intent = shadowOf(launch()).nextStartedActivity
        assertEquals(SubscriptionManagerActivity::class.java.name, intent.component!!.className)
        val manager = Robolectric.buildActivity(SubscriptionManagerActivity::class.java, intent).setup().get()
        // The manager screen's first content child is expected to be a TextView saying the
        // subscription is active.
        val content = manager.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(app.getString(R.string.subscription_active), content.text.toString())
    }
}
