/*
 * Shows one code-built TextView holding the subscription_active string as the whole screen, with
 * no layout file.
 */
package callfilter.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows that the subscription is active. */
class SubscriptionManagerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.setText(R.string.subscription_active)
        setContentView(text)
    }
}
