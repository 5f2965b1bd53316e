package listeners

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import callfilter.app.RuleOrderActivity

/** Back closes the rule order screen; coming back from the subscription screen builds it anew with the current subscription. */
class RuleOrderListener(private val activity: RuleOrderActivity) :
    OnBackPressedCallback(true), ActivityResultCallback<ActivityResult> {

    override fun handleOnBackPressed() {
        activity.finish()
    }

    override fun onActivityResult(result: ActivityResult) {
        // Runs for every result, a cancel included, so the screen is rebuilt even when nothing was
        // bought.
        activity.recreate()
    }
}
