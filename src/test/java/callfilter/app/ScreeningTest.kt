/*
 * Screens calls through TelecomHost.screen and checks three things after each setup: the response,
 * the call log from calls(), and the notifications. Block and allow entries go into the bwDB
 * database, category files into filesDir under dddata and zzdata, and rule order through
 * ListReader. Settings in the Settings preferences switch hidden-number blocking, contact
 * handling, asking, pause, mute and hybrid modes.
 */
package callfilter.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.telecom.Call
import callfilter.app.TelecomHost.calls
import callfilter.app.TelecomHost.screen
import callfilter.app.db.RuleType
import callfilter.app.services.AlertService
import java.io.File
import lists.ListReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rules.RuleItem
import storage.BwDatabase

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", 0)
    private val lists = BwDatabase(app, "bwDB", null, 3, 1)
    private val number = "+4512345678"
    private val other = "+4587654321"

    /**
     * Formats each notification as "title: text" in posting order, so a test can compare the whole
     * list at once.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}" }

    /**
     * Creates the dddata or zzdata folder before writing, since filesDir starts empty.
     */
    private fun listFile(path: String, text: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun screensNumberFromCommandLine() {
        // Reads the JVM property "number" so any number can be screened from the command line.
        // Without it the default number is used, and every number screened here must be allowed.
        val number = System.getProperty("number") ?: number
        val response = screen(number)
        println("$number: ${TelecomHost.describe(response)}")
        assertFalse(response.shouldDisallowCall())
    }

    @Test
    fun hiddenNumberIsBlockedByDefaultAndLoggedOnce() {
        // With no number and no stored setting, the call is expected to be rejected and logged.
        // Storing blockHiddenSet as false then lets the next hidden call through.
        assertTrue(screen(null).shouldRejectCall())
        assertEquals(listOf("Hidden number 1 0"), calls())
        settings.edit().putBoolean("blockHiddenSet", false).commit()
        assertFalse(screen(null).shouldDisallowCall())
    }

    @Test
    fun blockAndAllowListsDecideInRuleOrder() {
        // The entry is stored with spaces yet must match +4512345678. The notice quotes the entry
        // exactly as it was stored.
        lists.addNumber("12 34 56 78", 1)
        assertTrue(screen(number).shouldRejectCall())
        assertEquals(1, app.getSharedPreferences("Main", 0).getInt("blockCounter", 0))
        assertEquals(listOf("Blocked +45 12345678: Block list, 12 34 56 78"), notices())
        lists.addNumber(other, 2)
        assertFalse(screen(other).shouldDisallowCall())
        // With the number on both lists, the default order, where WHITE_LIST comes first, lets it
        // through. Storing BLACK_LIST as the only rule makes the block list decide again.
        lists.addNumber(number, 2)
        assertFalse(screen(number).shouldDisallowCall())
        ListReader(app).writeRules(listOf(RuleItem(RuleType.BLACK_LIST, true)))
        assertTrue(screen(number).shouldRejectCall())
        // Repeat screenings of the same number within the test are logged as "0 1", as
        // repeatWithin240sIsLoggedAsRecentWithoutSecondNotice also expects.
        assertEquals(listOf("$number 1 0", "$other 5 0", "$number 0 1", "$number 0 1"), calls())
    }

    @Test
    fun contactPoliciesWithReadContacts() {
        // Granted first, because the contact rules need READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        TelecomHost.contacts(number)
        listFile("dddata/db451.zdata", "4512345678 11\n")
        // The contact also has an entry in a category file. With ignoreContacts on, the call is
        // still expected to be allowed.
        settings.edit().putBoolean("ignoreContacts", true).commit()
        assertFalse(screen(number).shouldDisallowCall())
        // With EXPECT_CONTACTS as the only rule, a number that is not a contact is expected to be
        // rejected.
        ListReader(app).writeRules(listOf(RuleItem(RuleType.EXPECT_CONTACTS, true)))
        assertTrue(screen(other).shouldRejectCall())
        assertEquals(listOf("$number 6 0", "$other 2 0"), calls())
    }

    @Test
    fun localListFilesGiveCategoryAndVerdict() {
        // dddata lines hold a number and a code; zzdata lines hold a start, an end and a code. The
        // range covers +4587654321.
        listFile("dddata/db451.zdata", "4500000000 52\n4512345678 13\n")
        listFile("zzdata/db4587.zdata", "4587000000 4587999999 52\n")
        assertTrue(screen(number).shouldRejectCall())
        assertFalse(screen(other).shouldDisallowCall())
        // Only the blocked number is expected to produce a notice; the allowed one produces none.
        assertEquals(listOf("Blocked +45 12345678: Fraud"), notices())
        assertEquals(listOf("$number 1 0", "$other 5 0"), calls())
    }

    @Test
    fun unknownNumberIsAllowedLoggedAndAskedAboutUnlessNotAsk() {
        assertFalse(screen(number).shouldDisallowCall())
        // An unknown number is allowed, logged with "0", and followed by a notice asking for a
        // report.
        assertEquals(listOf("Unknown caller +45 12345678: Tap to report this number"), notices())
        // With notAsk stored, the second unknown call is still logged but adds no notice.
        settings.edit().putBoolean("notAsk", true).commit()
        assertFalse(screen(other).shouldDisallowCall())
        assertEquals(1, notices().size)
        assertEquals(listOf("$number 0 0", "$other 0 0"), calls())
    }

    @Test
    fun repeatWithin240sIsLoggedAsRecentWithoutSecondNotice() {
        lists.addNumber(number, 1)
        assertTrue(screen(number).shouldRejectCall())
        // The second screening within 240 seconds is still rejected. It is logged differently and
        // posts no second notice.
        assertTrue(screen(number).shouldRejectCall())
        assertEquals(listOf("$number 1 0", "$number 0 1"), calls())
        assertEquals(1, notices().size)
    }

    @Test
    fun pauseHybridAndMuteModes() {
        lists.addNumber(number, 1)
        // muteCalls makes a blocked call silenced instead of rejected.
        settings.edit().putBoolean("muteCalls", true).commit()
        val muted = screen(number)
        assertTrue(muted.shouldSilenceCall() && !muted.shouldRejectCall())
        // A disable time one minute ahead pauses screening: the other number is allowed and not
        // logged, so the log stays at one entry.
        settings.edit().putLong("disable", System.currentTimeMillis() + 60_000).commit()
        assertFalse(screen(other).shouldDisallowCall())
        assertEquals(1, calls().size)
        // The pause is still in force here. In hybrid mode the blocked number is expected to be
        // allowed, with AlertService started instead.
        settings.edit().putBoolean("hybridMode", true).commit()
        assertFalse(screen(number).shouldDisallowCall())
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun unreadableNumbersAndOutgoingCallsAreAllowedAndNotScreened() {
        lists.addNumber(number, 1)
        // The number is on the block list, yet outgoing calls and the numbers "0" and "" are
        // expected to be allowed and left out of the log.
        assertFalse(screen(number, Call.Details.DIRECTION_OUTGOING).shouldDisallowCall())
        assertFalse(screen("0").shouldDisallowCall())
        assertFalse(screen("").shouldDisallowCall())
        assertEquals(emptyList<String>(), calls())
    }
}
