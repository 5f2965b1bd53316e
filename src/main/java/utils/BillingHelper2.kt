package utils

import android.app.Activity
import android.content.Context
import billing.BillingStore

/**
 * The app's side of the billing store (stubs/billing here): connection, the "p1y" and "p1m"
 * prices, and purchases. "isSubscribed" is set only from the store's answer.
 */
class BillingHelper2 private constructor() : BillingStore.Listener {

    /** 0 when not connected, 2 when connected. */
    var connectionState = 0
    var annualPrice: String? = null
    var monthlyPrice: String? = null
    var annualPriceMicros = 0L
    var monthlyPriceMicros = 0L

    /** Connects and reads the prices; with no connection there are no prices. */
    fun startConnection(context: Context) {
        val connected = BillingStore.connect(this)
        // Without a connection, the product query is skipped. Both prices then become null and
        // both micros 0.
        connectionState = if (connected) 2 else 0
        val products = if (connected) BillingStore.queryProducts(listOf("p1y", "p1m")) else emptyList()
        // One query answers for both IDs. A product missing from the answer clears its earlier
        // price.
        val annual = products.find { it.id == "p1y" }
        val monthly = products.find { it.id == "p1m" }
        annualPrice = annual?.priceText
        annualPriceMicros = annual?.priceMicros ?: 0L
        monthlyPrice = monthly?.priceText
        monthlyPriceMicros = monthly?.priceMicros ?: 0L
    }

    /**
     * Only the state is reset; the prices from the last connection stay.
     */
    override fun onDisconnected() {
        connectionState = 0
    }

    /** Buys the product; the store's answer decides "isSubscribed". */
    fun launchPurchaseFlow(activity: Activity, productId: String) {
        val paid = BillingStore.purchase(productId)
        // A false answer also stores false, which clears an earlier subscription. apply() writes
        // in the background.
        activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("isSubscribed", paid).apply()
    }

    companion object {
        /**
         * The second check inside synchronized stops two threads from each creating a helper.
         */
        @Volatile
        private var instance: BillingHelper2? = null

        /** The one helper; the context is used only when connecting. */
        fun getInstance(context: Context): BillingHelper2 =
            instance ?: synchronized(this) { instance ?: BillingHelper2().also { instance = it } }
    }
}
