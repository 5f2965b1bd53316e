/*
 * Screens numbers against a LookupServer on port 8765 that serves files from a temporary folder.
 * The tests check verdicts, notices, the CallsCache entry, list files fetched into filesDir, and
 * the block notice the server receives. Each test writes its server data before screening, and the
 * server is created before each test and stopped after it.
 */
package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import callfilter.app.TelecomHost.screen
import callfilter.app.services.BlockNotifierService
import helpers.CallHelper
import java.io.File
import lookup.LookupServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.BwDatabase

/** Screening steps that ask the lookup server (the stand-in of stubs/lookup, at the server_url setting). */
@RunWith(RobolectricTestRunner::class)
class OnlineLookupTest {

    /**
     * Gives each test a fresh root, so data written by one test never reaches the next test's
     * server.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LookupServer
    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", 0)
    private val number = "+4512345678"

    @Before
    fun startServer() {
        // Stopped again in stopServer, so port 8765 is free when the next test starts its own
        // server.
        server = LookupServer(8765, folder.root)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Creates the parent folders first, because paths such as cloud/family.txt and
     * zzdata/db458.zdata name folders that don't exist yet.
     */
    private fun data(root: File, path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /**
     * Reads only the newest notification, so a test sees the notice from its latest screening.
     */
    private fun lastNotice() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .last().extras.getString(Notification.EXTRA_TEXT)

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for at most 10 seconds. On timeout it returns without failing, so the
        // assertion that follows reports the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun spamAnswerBlocksAsItsCategoryForSubscribers() {
        data(folder.root, "lookup.txt", "$number 1x3\n+4587654321 1x3\n")
        // Without a subscription the same kind of server answer is expected to allow; only after
        // isSubscribed is stored is the number blocked.
        assertFalse(screen("+4587654321").shouldDisallowCall())
        settings.edit().putBoolean("isSubscribed", true).commit()
        assertTrue(screen(number).shouldRejectCall())
        assertEquals("Fraud", lastNotice())
        // The server's answer is expected to be cached in CallsCache with code "193".
        assertEquals("193", BwDatabase(app, "CallsCache", null, 4, 0).findCached(number).code)
    }

    @Test
    fun cloudListNumberIsBlockedWithTheListName() {
        data(folder.root, "cloud/family.txt", "$number 1\n")
        settings.edit().putString("clName", "family").commit()
        assertTrue(screen(number).shouldRejectCall())
        assertEquals("Cloud list, family", lastNotice())
    }

    @Test
    fun serverDownGivesMinusOneAndTheNextRuleDecides() {
        // With the server stopped, lookupOnline is expected to return "-1", and the block then has
        // to come from the local dddata file.
        server.stop()
        assertEquals("-1", CallHelper(app).lookupOnline(number))
        settings.edit().putBoolean("isSubscribed", true).commit()
        data(app.filesDir, "dddata/db451.zdata", "4512345678 13\n")
        assertTrue(screen(number).shouldRejectCall())
    }

    @Test
    fun listedButMissingFileIsFetchedAndThenFound() {
        data(folder.root, "index.dat", "db458.zdata\n")
        data(folder.root, "zzdata/db458.zdata", "4587000000 4587999999 12\n")
        // The local index lists db458.zdata but the file is absent, so the first screening is
        // expected to allow the call and fetch the file from the server.
        data(app.filesDir, "zzdata/index.dat", "db458.zdata\n")
        assertFalse(screen("+4587654321").shouldDisallowCall())
        // The fetch finishes in the background, so the test waits for the file before screening
        // again.
        waitFor { File(app.filesDir, "zzdata/db458.zdata").exists() }
        assertTrue(screen("+4587654321").shouldRejectCall())
    }

    @Test
    fun blockNoticeReachesTheServerWithoutPlus() {
        BwDatabase(app, "bwDB", null, 3, 1).addNumber(number, 1)
        assertTrue(screen(number).shouldRejectCall())
        // The block is expected to schedule exactly one job. The service is started directly with
        // that job's id and extras.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        Robolectric.buildService(BlockNotifierService::class.java).create().get().onStartJob(
            JobParameters(null, "", job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        )
        waitFor { server.notices.isNotEmpty() }
        // The number is expected to arrive without its leading plus and followed by a space.
        assertTrue(server.notices.single().startsWith("4512345678 "))
    }
}
