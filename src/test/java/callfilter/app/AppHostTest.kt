/*
 * Launches MainActivity under Robolectric after storing one switch as off, prints every control in
 * its content view, and checks that the switches show the stored settings. Nothing is written for
 * blockHidden, so that switch is expected checked by default.
 */
package callfilter.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host and prints what the settings screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppHostTest {

    @Test
    fun settingsScreenShowsStoredSwitches() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the value is stored before the activity reads its
        // settings.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("notifyIfBlocking", false).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work queued on the main thread, so views filled in later are settled before
        // they are printed.
        shadowOf(Looper.getMainLooper()).idle()
        printControls(activity.findViewById(android.R.id.content))
        assertFalse(activity.findViewById<CompoundButton>(R.id.switchNotifyIfBlock).isChecked)
        assertTrue(activity.findViewById<CompoundButton>(R.id.blockHidden).isChecked)
    }

    private fun printControls(view: View) {
        // Walks the tree depth first. CompoundButton must come before TextView because it is a
        // TextView subclass; otherwise switches would print only their text. "on " has a trailing
        // space so it lines up with "off".
        when (view) {
            is CompoundButton -> println("[${if (view.isChecked) "on " else "off"}] ${view.text}")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printControls(view.getChildAt(i))
        }
    }
}
