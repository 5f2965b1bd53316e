/*
 * Shows a reorderable list of rules in a RecyclerView and keeps it in step with a view model.
 * onCreate pads the root view around the system bars and wires back and up navigation. It then
 * builds the adapter with a move callback and a selection listener, attaches an ItemTouchHelper,
 * and streams the view model's rules into the adapter while the screen is started. The
 * subscription flag from the "Settings" preferences reaches the selection listener once, at
 * creation.
 */
package callfilter.app

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import bindings.RuleOrderBinding

import callfilter.app.db.RuleType

import kotlinx.coroutines.launch

import listeners.RuleOrderListener
import listeners.RuleSelectionListener
import listeners.RuleTouchCallback

import ruleorder.RuleOrderAdapter
import ruleorder.RuleOrderViewModel

class RuleOrderActivity : AppCompatActivity() {

    /**
     * Scoped by viewModels(), so the same instance survives configuration changes and the rule
     * list is not rebuilt on rotation.
     */
    private val viewModel: RuleOrderViewModel by viewModels()
    private lateinit var binding: RuleOrderBinding
    private lateinit var ruleType: RuleType

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED. It is public, so code holding this activity can launch from it,
     * and results go to a RuleOrderListener.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), RuleOrderListener(this))

    private lateinit var adapter: RuleOrderAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        binding = RuleOrderBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // Margins are converted from dp to pixels: at density 2.75, top is 11 px and the fixed
        // bottom is 22 px. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.rule_order)) { v: View, insets: WindowInsetsCompat ->
            val top = (4 * resources.displayMetrics.density).toInt()
            val bottom = (8 * resources.displayMetrics.density).toInt()

            when {
                // On Q, a nonzero tappable-element bottom gets the fixed 8 dp padding rather than
                // the inset's own size.
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                    if(insets.tappableElementInsets.bottom == 0){
                        v.setPadding(0,top,0,0)
                        return@setOnApplyWindowInsetsListener insets
                    }else{
                        v.setPadding(0,top,0, bottom )
                        return@setOnApplyWindowInsetsListener  insets
                    }
                }
                Build.VERSION.SDK_INT == Build.VERSION_CODES.R -> {
                    // Measured ignoring visibility, so the padding stays the same while the bar is
                    // hidden.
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


        // Tied to this activity's lifecycle, so the callback is active only while the activity is
        // at least started and is removed when it is destroyed.
        onBackPressedDispatcher.addCallback(this, RuleOrderListener(this))

        val sp = applicationContext.getSharedPreferences("Settings", MODE_PRIVATE)
        // Read once here, so a change to the flag while this screen is open does not reach the
        // selection listener.
        val isSubscribed = sp?.getBoolean("isSubscribed", false) ?: false

        // Positions from the adapter are forwarded unchanged, together with the application
        // context, which outlives this activity.
        val onMove = { fromPosition: Int, toPosition: Int -> viewModel.onMove(applicationContext, fromPosition, toPosition) }

        val selectionListener = RuleSelectionListener(isSubscribed, this)
        adapter = RuleOrderAdapter(onMove, selectionListener)
        binding.ruleList.layoutManager = LinearLayoutManager(this)
        binding.ruleList.adapter = adapter

        val touchCallback = RuleTouchCallback(this)
        itemTouchHelper = ItemTouchHelper(touchCallback)
        // Attaching binds drag and swipe gestures on the list to the callback; without it the
        // callback sees no touches.
        itemTouchHelper.attachToRecyclerView(binding.ruleList)

        lifecycleScope.launch {
            // Collection stops when the activity stops and restarts on each start, assigning the
            // latest list to the adapter's items.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.rules.collect { adapter.items = it }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishing returns to the previous screen, and the superclass result is still
            // returned for every item.
            android.R.id.home ->
                finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
