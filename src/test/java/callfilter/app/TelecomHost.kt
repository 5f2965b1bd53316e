/*
 * Drives the module's call screening service as the telecom system would, under Robolectric:
 * `screen` creates and binds the service, hands it one ringing call over the screening binder,
 * then pumps the main looper until an answer arrives. `describe` turns that answer into a word,
 * and `calls` reads back the `calls` table. `contacts` registers a fake contacts provider whose
 * known numbers sit in a companion field shared by every instance.
 */
package callfilter.app

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService.ParcelableCallResponse
import android.telecom.ParcelableCall
import callfilter.app.services.ModuleScreeningService
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.BwDatabase

/** Android's telecom part: binds the screening service and screens calls through its binder. */
object TelecomHost {

    /** Screens one call (null: hidden number) and gives the first response, once the service is done. */
    fun screen(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): ParcelableCallResponse {
        val service = Robolectric.buildService(ModuleScreeningService::class.java).create().get()
        val responses = CopyOnWriteArrayList<ParcelableCallResponse>()
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(callId: String, component: ComponentName, response: ParcelableCallResponse?) {
                response?.let(responses::add) // null: telecom's own answer to an outgoing call
            }
        }
        // A null number leaves the handle null, so the call arrives with no number.
        val call = ParcelableCall.ParcelableCallBuilder().setId("call").setState(Call.STATE_RINGING)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setHandle(number?.let { Uri.fromParts("tel", it, null) })
            .setCallDirection(direction).createParcelableCall()
        ICallScreeningService.Stub.asInterface(service.onBind(Intent())).screenCall(adapter, call)
        val deadline = System.currentTimeMillis() + 20_000
        // Runs until there is at least one response and no child of the service scope's Job is
        // active, or until 20 seconds pass.
        do {
            Thread.sleep(5)
            idle()
        } while ((responses.isEmpty() || service.scope.coroutineContext[Job]!!.children.any { it.isActive }) &&
            System.currentTimeMillis() < deadline)
        // One more idle pass lets work posted by the last finishing coroutine reach the adapter.
        Thread.sleep(20)
        idle()
        // If the deadline passed with no response, `first()` throws NoSuchElementException.
        return responses.first()
    }

    /**
     * Order decides mixed flags: a response that both rejects and disallows reads "rejected", and
     * one that silences reads "silenced" whatever else it sets.
     */
    fun describe(response: ParcelableCallResponse) = when {
        response.shouldSilenceCall() -> "silenced"
        response.shouldRejectCall() -> "rejected"
        response.shouldDisallowCall() -> "blocked"
        else -> "allowed"
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The call log's rows as "number kind recent". */
    fun calls(): List<String> =
        BwDatabase(RuntimeEnvironment.getApplication(), 2).use { db ->
            db.readableDatabase.rawQuery("SELECT number, kind, recent FROM calls", null).use {
                // The sequence ends at the first null, once the cursor moves past the last row.
                generateSequence { if (it.moveToNext()) "${it.getString(0)} ${it.getString(1)} ${it.getInt(2)}" else null }.toList()
            }
        }

    /** Registers a contacts provider that knows the given numbers. */
    fun contacts(vararg numbers: String) {
        Contacts.numbers = numbers.toSet()
        // Setting the authority routes queries for ContactsContract URIs to this provider.
        Robolectric.buildContentProvider(Contacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
    }

    class Contacts : ContentProvider() {
        companion object {
            var numbers = emptySet<String>()
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf("_id", "number", "display_name")).apply {
                // Matches only the exact last path segment, so the same number written another way
                // yields an empty cursor; a match gives a single row with id 1.
                if (uri.lastPathSegment in numbers) addRow(arrayOf(1, uri.lastPathSegment, "Contact"))
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
