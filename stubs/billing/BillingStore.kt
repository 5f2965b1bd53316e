// Stand-in for the app store's billing service, which can't be had here (see README). It lists its
// own two products and answers every purchase unpaid; only a test's own call adds a product to
// `paid`.
package billing

object BillingStore {

    class Product(val id: String, val priceText: String, val priceMicros: Long)

    /** Told when the store's service goes away. */
    interface Listener {
        fun onDisconnected()
    }

    private val products = listOf(Product("p1y", "$6.99", 6_990_000L), Product("p1m", "$2.99", 2_990_000L))
    private val listeners = ArrayList<Listener>()

    /** Products whose purchase the store answers as paid; empty unless a test adds one. */
    val paid = HashSet<String>()

    /** Whether the store's service can be reached; turning it off disconnects every client. */
    var available = true
        set(value) {
            field = value
            if (!value) {
                listeners.forEach { it.onDisconnected() }
                listeners.clear()
            }
        }

    fun connect(listener: Listener): Boolean {
        if (available && listener !in listeners) listeners.add(listener)
        return available
    }

    fun queryProducts(ids: List<String>): List<Product> = if (available) products.filter { it.id in ids } else emptyList()

    /** True when the purchase is paid. */
    fun purchase(productId: String): Boolean = available && productId in paid
}
