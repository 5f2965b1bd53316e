package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import helpers.CallHelper
import kotlin.concurrent.thread

/** Sends a block notice (the job's phone and timestamp) to the lookup server, then finishes; a failed send is retried. */
class BlockNotifierService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // The network call runs off the main thread. Returning true keeps the job running until
        // jobFinished.
        thread {
            val sent = CallHelper(this).sendBlockNotice(params.extras.getString("phone", ""), params.extras.getInt("timestamp"))
            // Asks for a reschedule only when the send failed.
            jobFinished(params, !sent)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
