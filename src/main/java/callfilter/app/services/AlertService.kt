/*
 * A foreground service that posts one alert notification built by CallHelper. It returns
 * START_NOT_STICKY, so the system does not restart it after killing it.
 */
package callfilter.app.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import callfilter.app.R
import helpers.CallHelper

/** Foreground service that shows a screening alert: its text, type (1 block, 5 allow) and who. */
class AlertService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only type 1 gives the blocked title; 5, any other value or a missing extra gives the
        // allowed title.
        val title = getString(if (intent?.getIntExtra("type", 0) == 1) R.string.alert_blocked else R.string.alert_allowed)
        // Keeps only the non-empty parts: text "Spam" with no who yields just "Spam".
        val text = listOf(intent?.getStringExtra("text"), intent?.getStringExtra("who"))
            .filter { !it.isNullOrEmpty() }.joinToString(", ")
        startForeground(ALERT_ID, CallHelper(this).notification(title, text))
        return START_NOT_STICKY
    }

    companion object {
        /**
         * Every alert uses this id, so a new alert replaces the one already shown.
         */
        const val ALERT_ID = 1766
    }
}
