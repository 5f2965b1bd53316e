/*
 * Drives MainActivity's settings fragment under Robolectric: each test clicks controls, runs
 * queued main-thread work, and checks the Settings preferences, the bwDB and CallsCache databases,
 * toasts, dialogs and started activities. start builds a fresh activity, so a second call shows
 * what stored preferences alone bring back. typeAndOk fills the newest dialog's text field and
 * confirms it. Contact switches are tested both with READ_CONTACTS granted and through the
 * permission request and its result.
 */
package callfilter.app

import android.Manifest.permission.READ_CONTACTS
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import storage.BwDatabase

/** The settings screen's controls, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Settings", 0)

    /**
     * Each call builds a new activity and settles its queued work before it is returned.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the clicked view, so callers can read its text after the click and the idle.
     */
    private fun MainActivity.click(id: Int): View = findViewById<View>(id).also { it.performClick(); idle() }

    private fun MainActivity.checked(id: Int) = findViewById<CompoundButton>(id).isChecked

    /**
     * The cast fails if the newest dialog is not an AndroidX AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types the text into the latest dialog's field and presses its positive button. */
    private fun typeAndOk(text: String) {
        // A depth-first search that returns the first EditText under the given view, or null.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog().window!!.decorView)!!.setText(text)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun switchesStoreTheirSettingAndComeBack() {
        // Granted up front, so the contact switches change at once instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val switches = mapOf(
            R.id.switchNotifyIfBlock to "notifyIfBlocking", R.id.blockHidden to "blockHiddenSet",
            R.id.switchIgnoreContacts to "ignoreContacts", R.id.switchShowContacts to "showContacts",
        )
        val activity = start()
        for ((id, key) in switches) {
            // Each switch starts from its stored or default state, so the test checks a flip
            // rather than a fixed value.
            val was = activity.checked(id)
            activity.click(id)
            // The fallback is the old state, so a key that was never written reads as unchanged
            // and fails.
            assertEquals(key, !was, prefs.getBoolean(key, was))
            // A fresh activity must show the flipped state from storage alone.
            assertEquals(key, !was, start().checked(id))
        }
    }

    @Test
    fun contactSwitchesAskForThePermission() {
        // One activity per request: Android cancels a second request while one is pending.
        val activity = start()
        // Without READ_CONTACTS, the click is expected to request it with code 61 and store
        // nothing until the result arrives.
        activity.click(R.id.switchIgnoreContacts)
        assertEquals(61, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(prefs.contains("ignoreContacts"))
        // Robolectric does not answer permission requests, so the result is delivered by hand.
        activity.onRequestPermissionsResult(61, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_GRANTED))
        assertTrue(prefs.getBoolean("ignoreContacts", false))

        val other = start()
        other.click(R.id.switchShowContacts)
        assertEquals(62, shadowOf(other).lastRequestedPermission.requestCode)
        assertFalse(prefs.contains("showContacts"))
        // A denial for code 62 is expected to turn off both contact switches, including
        // ignoreContacts, which was stored true above.
        other.onRequestPermissionsResult(62, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED))
        idle()
        assertFalse(other.checked(R.id.switchIgnoreContacts) || other.checked(R.id.switchShowContacts))
        // The true fallback means ignoreContacts must be stored as false, not merely absent.
        assertFalse(prefs.getBoolean("ignoreContacts", true) || prefs.getBoolean("showContacts", false))
    }

    @Test
    fun contactsReceiverLivesWithTheView() {
        val manager = start().supportFragmentManager
        val fragment = manager.fragments.single()
        // Detaching and attaching rebuilds the fragment's view. A count of exactly one receiver
        // shows the old view's receiver was unregistered.
        manager.beginTransaction().detach(fragment).commitNow()
        manager.beginTransaction().attach(fragment).commitNow()
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("CONTACTS_NOT_GRANTED") })
    }

    @Test
    fun blockAndAllowListsAddAndRemoveNumbers() {
        val lists = BwDatabase(app, "bwDB", null, 3, 1)
        val activity = start()
        // 1 is the block list and 2 the allow list, the same kinds checkNumber returns.
        for ((id, rule) in listOf(R.id.blackListButton to 1, R.id.whiteListButton to 2)) {
            activity.click(id)
            // The surrounding spaces are expected to be trimmed before storing.
            typeAndOk(" 555$rule ")
            assertEquals(listOf("555$rule"), lists.listNumbers(rule))
            assertEquals(rule, lists.checkNumber("555$rule", app, false, rule).kind)

            activity.click(id)
            // A blank entry is expected to show the empty-number toast and leave the single stored
            // number in place.
            typeAndOk(" ")
            assertEquals(app.getString(R.string.list_empty_number), ShadowToast.getTextOfLatestToast())
            assertEquals(1, lists.listNumbers(rule).size)

            activity.click(id)
            // The third click opens the list dialog; clicking its first item is expected to remove
            // that number.
            dialog().listView.performItemClick(null, 0, 0)
            idle()
            assertEquals(emptyList<String>(), lists.listNumbers(rule))
        }
    }

    @Test
    fun pauseButtonPausesAndResumes() {
        val activity = start()
        val before = System.currentTimeMillis()
        val button = activity.click(R.id.button26) as Button
        // The disable time is expected to be about an hour ahead. One hour is 3,600,000 ms, and
        // the window allows 3.5 to 3.7 million ms past the click.
        assertTrue(prefs.getLong("disable", 0) in before + 3_500_000..System.currentTimeMillis() + 3_700_000)
        assertEquals(app.getString(R.string.sSettingsTurnOnSec), button.text.toString())
        // A new activity is expected to show the same label from the stored time.
        assertEquals(button.text.toString(), start().findViewById<Button>(R.id.button26).text.toString())

        activity.click(R.id.button26)
        // A second click resumes screening, so disable is no longer in the future.
        assertTrue(prefs.getLong("disable", 0) <= System.currentTimeMillis())
        assertEquals(app.getString(R.string.sSettingsTurnOff), button.text.toString())
    }

    @Test
    fun modeButtonsFlipTheirSettingAndSayIt() {
        val activity = start()
        for ((id, key, name) in listOf(
            Triple(R.id.button38, "passiveMode", R.string.passive_mode),
            Triple(R.id.button39, "hybridMode", R.string.hybrid_mode),
            Triple(R.id.button40, "muteCalls", R.string.mute_calls),
            Triple(R.id.button34, "onlineMode", R.string.online_mode),
        )) {
            // onlineMode is the only one of these modes on by default, so its click turns it off.
            // The toast reads the mode's name, ": ", then the new state.
            val byDefault = key == "onlineMode"
            activity.click(id)
            assertEquals(key, !byDefault, prefs.getBoolean(key, byDefault))
            val state = app.getString(if (byDefault) R.string.state_off else R.string.state_on)
            assertEquals(app.getString(name) + ": " + state, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun buttonsOpenScreensAndLinks() {
        val activity = start()
        val started = shadowOf(activity)
        activity.click(R.id.button52)
        assertEquals(RuleOrderActivity::class.java.name, started.nextStartedActivity.component?.className)
        activity.click(R.id.buttonManageSubscription)
        assertEquals(SubscriptionInfoActivity::class.java.name, started.nextStartedActivity.component?.className)
        activity.click(R.id.buttonForum)
        val forum = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, forum.action)
        assertEquals(app.getString(R.string.forum_url), forum.dataString)
        activity.click(R.id.button32)
        // button32 is expected to start the role request for a result.
        assertEquals("android.app.role.action.REQUEST_ROLE", started.nextStartedActivityForResult.intent.action)
        activity.click(R.id.button55)
        assertEquals(app.getString(R.string.lists_updating), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cacheCountryAndCloudNameAreStored() {
        val cache = BwDatabase(app, "CallsCache", null, 4, 0)
        // After buttonCache, this entry's kind is expected to read "0".
        cache.storeCached("5551", "1", "3")
        // The SIM country is lowercase "dk". The label shows "NN" until it is clicked, then the
        // stored, uppercased "DK".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("dk")
        val activity = start()
        activity.click(R.id.buttonCache)
        assertEquals("0", cache.findCached("5551").kind)

        val label = activity.findViewById<TextView>(R.id.textView14)
        assertEquals("1.30.5 NN", label.text.toString())
        activity.click(R.id.textView14)
        assertEquals("DK", prefs.getString("uCountry", null))
        assertEquals("1.30.5 DK", label.text.toString())

        activity.click(R.id.buttonCloud)
        // The cloud name is stored exactly as typed.
        typeAndOk("family")
        assertEquals("family", prefs.getString("clName", null))
    }
}
