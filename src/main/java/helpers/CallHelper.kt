package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import callfilter.app.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import storage.BwDatabase
import storage.CallRecord

/**
 * Notifications about screened calls, and the calls to the lookup server at the server_url string:
 * number lookups, cloud lists, list file updates and block notices.
 */
class CallHelper(private val context: Context) {

    /**
     * Paths are appended straight to this string, so it must end where a path can follow, for
     * example with "/".
     */
    private val server = context.getString(R.string.server_url)

    fun notifyBlocked(number: String, text: String) {
        post(notification(context.getString(R.string.blocked_title, number), text))
    }

    fun askToReport(number: String) {
        post(notification(context.getString(R.string.report_title, number), context.getString(R.string.report_text)))
    }

    /** A notification on the app's own channel. */
    fun notification(title: String, text: String): Notification {
        // Channels exist only from Android O. Creating a channel that already exists does not add
        // a second one, so this runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
    }

    private fun post(notification: Notification) {
        // Each notice gets a new id, so later ones do not replace earlier ones. Ids start at 1 in
        // each process.
        context.getSystemService(NotificationManager::class.java).notify(ids.incrementAndGet(), notification)
    }

    /** The server's answer for the number, "0" when it knows nothing, "-1" when the request fails. Found answers are cached. */
    fun lookupOnline(number: String): String {
        // A non-200 answer or an IOException gives "-1". The answer is trimmed before it is
        // checked.
        val answer = request("lookup?number=" + encode(number))?.trim() ?: return "-1"
        // Only answers of three or more characters that do not start with '0' are cached. Any
        // first character other than '1' stores kind "5". For example, "123" stores kind "1" with
        // code "193", and "527" stores kind "5" with code "597".
        if (answer.length >= 3 && answer[0] != '0') {
            val kind = if (answer[0] == '1') "1" else "5"
            BwDatabase(context, "CallsCache", null, 4, 0).storeCached(number, kind, "${answer[0]}9${answer[2]}")
        }
        return answer
    }

    /** The number's entry in the named cloud list: kind "7" blocks, "8" allows, "0" when it is not listed. */
    fun queryCloudList(number: String, list: String): CallRecord =
        when (request("cloud?list=" + encode(list) + "&number=" + encode(number))?.trim()) {
            "1" -> CallRecord(number, "", list, "7", "199")
            "5" -> CallRecord(number, "", list, "8", "599")
            else -> CallRecord(number, "", "", "0", "0")
        }

    /** Fetches index.dat and the zzdata list files it names into filesDir/zzdata, on its own thread. */
    fun updateIndexes(): Thread = thread {
        // Without index.dat nothing is written, so the old files stay.
        val index = request("index.dat") ?: return@thread
        val folder = File(context.filesDir, "zzdata")
        folder.mkdirs()
        File(folder, "index.dat").writeText(index)
        // Blank lines are skipped. A file that fails to download keeps its earlier copy.
        for (name in index.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            request("zzdata/$name")?.let { File(folder, name).writeText(it) }
        }
    }

    /** Tells the server that the number (without "+") was blocked at the time in seconds; false when that fails. */
    fun sendBlockNotice(phone: String, timestamp: Int): Boolean =
        request("notice?phone=" + encode(phone) + "&timestamp=" + timestamp) != null

    /**
     * This blocks the calling thread. Only IOException is caught, so a call from the main thread
     * ends in NetworkOnMainThreadException.
     */
    private fun request(path: String): String? = try {
        val connection = URL(server + path).openConnection() as HttpURLConnection
        // Each wait is bounded at 5 s: the connect, and each read.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().readText() else null
        } finally {
            // Disconnects even when reading throws.
            connection.disconnect()
        }
    } catch (e: IOException) {
        null
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    companion object {
        const val CHANNEL = "calls"
        // Shared by every instance, so ids never repeat within the process.
        private val ids = AtomicInteger()
    }
}
