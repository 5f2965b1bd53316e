/*
 * Presents the subscription offer: an annual and a monthly plan with prices, a discount label and
 * a buy button, backed by BillingHelper2. onCreate, the pull-to-refresh handler and onResume each
 * start the billing connection when its state is 0. updatePrices then copies the helper's current
 * prices into the old-layout binding, or shows placeholders with a reload hint. The two option
 * listeners set productId, which the buy button hands to the purchase flow, and they also
 * overwrite the discount label. On each resume, a stored subscribed flag sends the user on to the
 * subscription manager screen.
 */
package callfilter.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Html.FROM_HTML_MODE_LEGACY
import android.view.MenuItem
import android.view.View

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import bindings.SubscriptionInfoBinding
import bindings.SubscriptionInfoOldBinding

import java.math.BigDecimal

import kotlin.math.roundToInt

import utils.BillingHelper2

class SubscriptionInfoActivity : AppCompatActivity()  {

    private lateinit var mBinding : SubscriptionInfoBinding
    /**
     * Points into mBinding's included layout, and every view this screen updates is reached
     * through it.
     */
    private lateinit var oBinding : SubscriptionInfoOldBinding
    private var priceText = ""
    private var monthlyPriceText = ""
    /**
     * Resolved at construction and used by updatePrices; the other methods look the helper up
     * again, each through getInstance(this).
     */
    private val billingHelper = BillingHelper2.getInstance(this)
    /**
     * Defaults to "p1y", so the buy button has a product before either option is touched; the
     * option listeners replace it.
     */
    private var productId = "p1y"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        mBinding = SubscriptionInfoBinding.inflate(layoutInflater)

        oBinding = mBinding.subscriptionInfoOld

        setContentView(mBinding.root)

        // Uses 4 dp of top padding on every version. On Q the bottom gets a fixed 8 dp when a
        // tappable bar exists, and on other versions it gets the actual bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.subscription_info)) { v: View, insets: WindowInsetsCompat ->
            val top = (4 * resources.displayMetrics.density).toInt()
            val bottom = (8 * resources.displayMetrics.density).toInt()

            when {
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                    if(insets.tappableElementInsets.bottom == 0){
                        v.setPadding(0,top,0,0)
                        return@setOnApplyWindowInsetsListener insets
                    }else{
                        v.setPadding(0,top, 0,bottom )
                        return@setOnApplyWindowInsetsListener  insets
                    }
                }
                Build.VERSION.SDK_INT == Build.VERSION_CODES.R -> {
                    if(insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement()).bottom == 0){
                        v.setPadding(0,top,0,0)
                        return@setOnApplyWindowInsetsListener insets
                    }else{
                        val insetsBottom = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement()).bottom
                        v.setPadding(0,top,0,insetsBottom)
                        return@setOnApplyWindowInsetsListener insets
                    }
                }
                else -> {
                    if(insets.systemWindowInsetBottom == 0){
                        v.setPadding(0,top,0,0)
                        return@setOnApplyWindowInsetsListener insets
                    }else{
                        val insetsBottom = insets.systemWindowInsetBottom
                        v.setPadding(0,top,0,insetsBottom)
                        return@setOnApplyWindowInsetsListener insets
                    }
                }
            }

        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val errorPriceString = getString(R.string.error_swipe_down_to_reload)

        val helper = BillingHelper2.getInstance(this)
        // A connection is started only when the state is 0, so the repeated checks in refresh and
        // resume do not start one while the state is nonzero.
        if(helper.connectionState == 0){
            helper.startConnection(applicationContext)

        }

        // If the helper holds no annual price yet, this shows the "--" placeholders and the reload
        // hint.
        updatePrices()

        oBinding.refreshLayout.setOnRefreshListener {
            if(helper.connectionState == 0){
                helper.startConnection(applicationContext)
            }
            updatePrices()
            // The spinner is cleared as soon as updatePrices returns, because that call only reads
            // values the helper already holds and does not wait for the connection.
            oBinding.refreshLayout.isRefreshing = false
        }

        oBinding.reloadHint.text = errorPriceString
        oBinding.buy.setOnClickListener {
            // productId is read at click time, so the purchase uses whichever plan option was last
            // checked.
            helper.launchPurchaseFlow(this, productId)
        }

        oBinding.annualOption.setOnCheckedChangeListener { _, isChecked ->
            // Unchecking (when the monthly plan is chosen) leaves the plan and badge to that choice.
            if (!isChecked) return@setOnCheckedChangeListener
            productId = "p1y"
            // The annual badge shows a fixed 81 when an annual price is known, otherwise 0.
            if (!helper.annualPrice.isNullOrEmpty()) {
                oBinding.discount.text = Html.fromHtml("<font color=\"#1976D2\">" + getString(R.string.discount_percent, 81) + "</font>", FROM_HTML_MODE_LEGACY)
            } else {
                oBinding.discount.text = Html.fromHtml("<font color=\"#1976D2\">" + getString(R.string.discount_percent, 0) + "</font>", FROM_HTML_MODE_LEGACY)
            }
            }


        oBinding.monthlyOption.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Selecting monthly switches the purchased product to "p1m". The label shows 58
                // only when an annual price is known, and 0 otherwise.
                productId = "p1m"
                if (!helper.annualPrice.isNullOrEmpty()) {
                    oBinding.discount.text = Html.fromHtml("<font color=\"#1976D2\">" + getString(R.string.discount_percent, 58) + "</font>", FROM_HTML_MODE_LEGACY)
                } else {
                    oBinding.discount.text = Html.fromHtml("<font color=\"#1976D2\">" + getString(R.string.discount_percent, 0) + "</font>", FROM_HTML_MODE_LEGACY)
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        val helper = BillingHelper2.getInstance(this)
        if(helper.connectionState == 0){
            helper.startConnection(applicationContext)
        }
        val sp = getSharedPreferences("Settings", MODE_PRIVATE)
        // A null preferences object counts as not subscribed. This activity is not finished, so it
        // stays beneath the manager screen.
        if(sp?.getBoolean("isSubscribed", false) ?: false){
            val intent = Intent(this, SubscriptionManagerActivity::class.java)
            startActivity(intent)
        }
    }

    private fun updatePrices(){
        val helper = billingHelper
        // Prices are shown only when annualPrice is non-null and non-empty; the monthly fields are
        // read in the same branch without a check of their own.
        if(!(helper.annualPrice == "") and (helper.annualPrice != null)){
            // Builds the struck-through reference price, a year paid monthly, in currency units.
            // Micros are millionths, so 1_990_000 × 12 = 23_880_000 gives "23.88". Dividing by a
            // power of ten always terminates, so BigDecimal.divide without a scale cannot throw
            // here.
            val oldPrice = BigDecimal(helper.monthlyPriceMicros * 12L).divide(BigDecimal(1_000_000L)).toString()
            val nightMask = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val darkModeGrey = "#A0A0A0"
            val lightModeGrey = "#9E9E9E"
            // The grey is picked per night mode, so the struck price and the discount stay muted
            // on either background.
            val textColor = if(nightMask == Configuration.UI_MODE_NIGHT_YES){darkModeGrey}else{lightModeGrey}
            val annualOldPriceString = "<small><s><font color=\"$textColor\">$oldPrice</font></s></small>"
            val yearAtMonthlyMicros = helper.monthlyPriceMicros * 12L
            val price = helper.annualPriceMicros
            // For example, monthly 2_000_000 micros gives 24_000_000 a year, and an annual price
            // of 12_000_000 gives 12_000_000 × 100 / 24_000_000 = 50. A non-positive yearly total,
            // or an annual price at or above it, yields 0, which also avoids dividing by zero.
            val discount = if((yearAtMonthlyMicros <= 0) or ((yearAtMonthlyMicros-price) <= 0)) {0} else {((yearAtMonthlyMicros - price) * 100.0 / yearAtMonthlyMicros).roundToInt()}
            val formattedDiscount = "<font color=\"$textColor\">"+getString(R.string.discount_percent,discount)+"</font>"
            val htmlFormattedDiscount = Html.fromHtml(formattedDiscount,  FROM_HTML_MODE_LEGACY)

            // The small struck-through yearly total comes before the helper's formatted annual
            // price, for example a grey "23.88" followed by the store's price string.
            val annualPriceString = "$annualOldPriceString ${helper.annualPrice}"
            val htmlAnnualPriceString = Html.fromHtml(annualPriceString, FROM_HTML_MODE_LEGACY)


            monthlyPriceText = helper.monthlyPrice.toString()

            oBinding.discount.text = htmlFormattedDiscount
            oBinding.annualPrice.text = htmlAnnualPriceString
            oBinding.monthlyPrice.text = monthlyPriceText
            oBinding.reloadHint.visibility = View.GONE
            }else {
                priceText = "--"
                monthlyPriceText = "--"
                oBinding.annualPrice.text = priceText
                oBinding.monthlyPrice.text = priceText
                oBinding.reloadHint.visibility = View.VISIBLE

            }
        }
    }
