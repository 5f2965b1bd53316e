/*
 * Screens calls through the platform call-screening API and decides whether each call is allowed,
 * rejected or silenced, then logs the verdict. onScreenCall reads settings and the enabled rules
 * and normalizes the caller number to E.164, or to bare digits when that fails. It then starts up
 * to three background lookups (online lookup, local list files, cloud list) and runs the enabled
 * rule handlers in rule order on a coroutine. A handler that reaches a verdict responds and throws
 * StopScreeningException, which ends the chain. A chain that runs out falls through to
 * completeScreening, which acts on screenResult. The instance fields carry the shared per-call
 * state that all these steps read and write.
 */
package callfilter.app.services

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import androidx.core.content.ContextCompat
import callfilter.app.R
import callfilter.app.db.RuleType
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import helpers.CallHelper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.text.Regex
import lists.ListReader
import phone.NumberFormatter
import rules.RuleItem
import storage.BwDatabase
import storage.BwLookupResult
import storage.CallRecord

/**
 * onScreenCall assigns callDetails, preferences, phoneNumber and screenResult before any lookup or
 * handler is launched. The coroutines started there read these fields later, so that assignment
 * order must be kept.
 */
class ModuleScreeningService : CallScreeningService() {

    /**
     * Holds the "Settings" store and is assigned at the top of onScreenCall. Every method that
     * reads it, including those in the companion, must run after that assignment.
     */
    lateinit var preferences: SharedPreferences
    /**
     * Either this flag or clOnline being true starts cloudJob.
     */
    var onlineMode = false
    var clOnline = false
    /**
     * logCall writes nothing when this and contactFound are both true. It is read from preferences
     * only after the contact lookup in onScreenCall.
     */
    var hideContacts = false
    /**
     * Becomes true only when READ_CONTACTS is granted and isContact finds the caller. Nothing in
     * this class resets it.
     */
    var contactFound = false
    /**
     * The list order is the order in which dispatchHandlers runs the enabled rules. An earlier
     * rule that reaches a verdict therefore hides every later one.
     */
    lateinit var ruleItems: ArrayList<RuleItem>
    /**
     * True when an enabled CLOUD rule exists. It decides whether cloudListJob is started.
     */
    var hasCloudRule = false
    /**
     * True when an enabled COMMUNITY rule exists. It decides whether communityJob, the local list
     * lookup, is started.
     */
    var hasCommunityRule = false
    /**
     * Guards the lazy creation of bwDatabase in checkRecentLists, so the "bwDB" helper is built
     * once per instance.
     */
    var dbOpened = false
    /**
     * Result of the last white or black list check. A kind above 0 means the number was found.
     */
    lateinit var bwResult: BwLookupResult
    lateinit var bwDatabase: BwDatabase
    lateinit var cacheData: String
    /**
     * Maps each rule type to the suspend action run for it. It is built in onScreenCall after the
     * lookups start, and rule types missing from the map are skipped.
     */
    lateinit var handlers: Map<RuleType, suspend () -> Unit>
    lateinit var callDetails: Call.Details
    /**
     * Set to 1 when screening is paused but hybrid mode is on. respondWithNotice then treats every
     * notice like passive mode: it alerts and allows.
     */
    var screeningMode=0; 
    /**
     * Set on the first entry to completeScreening, so later calls on this instance return at once
     * without responding again.
     */
    var processing=false;
    /**
     * Each Deferred stays null when its lookup was not started, so every awaiter checks for null
     * first. All three run on Dispatchers.IO inside scope.
     */
    var cloudJob: Deferred<CallRecord>? = null; 
    var communityJob: Deferred<CallRecord>? = null;  
    var cloudListJob: Deferred<CallRecord>? = null;  
    val maxRetries = 2;
    /**
     * Matches a plus sign, a first digit from 1 to 9, then 1 to 14 more digits: 2 to 15 digits in
     * total. "+14155550100" matches, while "+0123" and "+44 20" do not.
     */
    val e164Regex = Regex("^\\+[1-9]\\d{1,14}$")
    /**
     * Covers the zero-width space through the right-to-left mark, plus the byte-order mark. These
     * are stripped before the number is parsed.
     */
    val invisibleCharsRegex = Regex("[\\u200B-\\u200F\\uFEFF]")
    val maxAttempts = 3
    /**
     * Starts as the handle's scheme-specific part, becomes "hidden" when there is no handle, and
     * is then replaced by the normalized number. All lookups and logs use this field.
     */
    var phoneNumber: String = ""; 
    /**
     * The verdict that completeScreening acts on. A kind of "1" or "7" blocks the call and any
     * other kind allows it. The code's last character selects the category text in categoryLabel.
     */
    var screenResult= CallRecord("","","","0","0"); 
    /**
     * The SupervisorJob keeps one failing async lookup from cancelling its sibling lookups or the
     * handler chain launched in the same scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val batchSize = 5
    /**
     * Built when the instance is constructed, while phoneNumber is still empty. lookupOnlineCache
     * fills in its number, kind, code and label in place. resolveCallerInfo prefers it over the
     * online result whenever its kind is no longer "0".
     */
    val fallbackResult = CallRecord(phoneNumber, "", "", "0", "0");

    
    companion object {
        
        /**
         * For "expectContacts", a contact is allowed and any other caller is blocked; both end
         * screening. For "ignoreContacts", only a contact is allowed and ended on, while others
         * return so the chain continues. Without READ_CONTACTS both policies return without a
         * verdict.
         */
        fun applyContactPolicy(service: ModuleScreeningService, policy: String) {
            val callDetails = service.callDetails
            val e = CallRecord(service.phoneNumber, "", "", "0", "0")
            // Read fresh from preferences, because the CONTACTS handler may run before this
            // instance's own field is trusted.
            val hideContacts = service.preferences.getBoolean("hideContacts", false)
            val notifyIfBlocking = service.preferences.getBoolean("notifyIfBlocking", true)
            
            when (policy) {
                "expectContacts" -> {
                    if (ContextCompat.checkSelfPermission(service.applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        if (isContact(service.applicationContext, e.number)) {
                            if (!hideContacts) {
                                // Any type other than 1 makes logDecision write the allow record,
                                // with kind "4" and code "409".
                                service.logDecision(e, 5)
                            }
                            service.respondToCall(callDetails, createAllowResponse())
                            // The throw leaves dispatchHandlers, so the completeScreening call
                            // queued after it in onScreenCall never runs.
                            throw StopScreeningException()
                        } else if (notifyIfBlocking) {
                            CallHelper(service.applicationContext).notifyBlocked(
                                NumberFormatter.format(service.applicationContext, e.number),
                                service.getString(R.string.sBlockAllExpectContacts)
                            )
                        }
                        // Type 1 writes the block record, with kind "2" and code "209".
                        service.logDecision(e, 1)
                        service.incrementBlockCounter()
                        service.respondToCall(callDetails, service.createBlockResponse())
                        throw StopScreeningException()
                    }
                }
                "ignoreContacts" -> {
                    if (ContextCompat.checkSelfPermission(service.applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        if (isContact(service.applicationContext, e.number)) {
                            if (!hideContacts) {
                                e.label = ""
                                // Kind "6" is in logCall's list of decided kinds, so no report
                                // prompt is raised for a contact.
                                e.kind = "6"
                                e.code = "6091"
                                service.logCall(e, 0)
                            }
                            service.respondToCall(callDetails, createAllowResponse())
                            throw StopScreeningException()
                        }
                    }
                }
            }
        }

        /**
         * Queues a job for BlockNotifierService carrying the number and the time in epoch seconds.
         * The job runs once any network is available. The job ID is fixed, and JobScheduler
         * replaces a pending job that has the same ID.
         */
        fun scheduleBlockNotification(service: ModuleScreeningService, number: String) {
            val now = System.currentTimeMillis()
            val timestamp = (now / 1000).toInt()
            var normalizedNumber = number
            // Drops a leading plus, so "+4512345678" is sent as "4512345678".
            if (normalizedNumber.startsWith("+")) {
                normalizedNumber = normalizedNumber.substring(1)
            }
            
            val extras = PersistableBundle().apply {
                putString("phone", normalizedNumber)
                putInt("timestamp", timestamp)
            }
            
            val scheduler = service.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobInfo = JobInfo.Builder(
                1766,
                ComponentName(service.packageName, BlockNotifierService::class.java.name)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build()
            
            scheduler.schedule(jobInfo)
        }
        
        /**
         * Every flag is false, so the call rings and appears in the call log and the
         * notifications.
         */
        fun createAllowResponse(): CallScreeningService.CallResponse {
            val allowResponse = CallScreeningService.CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
            
            return allowResponse
        }

    // Helper method to check if number is in contacts
    fun isContact(context: Context, phoneNumber: String?): Boolean {
        var result = false
        
        // Exit early for invalid inputs
        if (phoneNumber == null || phoneNumber.isEmpty()) return false
        
        // Create URI for contact lookup
        val contactUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        
        // Define projection (columns to return)
        val projection = arrayOf(
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME
        )
        
        // Query the content resolver
        val cursor: Cursor? = context.contentResolver.query(
            contactUri, 
            projection, 
            null, 
            null, 
            null
        )
        
        // Check if cursor has results - this tells us if contact exists
        cursor?.let {
            // The finally block closes the cursor even when moveToFirst throws.
            try {
                if (it.moveToFirst()) {
                    result = true
                }
            } finally {
                it.close()
            }
        }
        
        return result
    }
        
        /**
         * Asks AlertService to show the alert text, the type (1 for block, 5 for allow) and the
         * extra caller text. On API 26 and above it is started as a foreground service.
         */
        fun sendAlert(
            service: ModuleScreeningService,
            text: String,
            type: Int,
            who: String
        ) {
            // Create service intent
            val intent = Intent(service, AlertService::class.java).apply {
                // Extras for the alert
                putExtra("CALL", "CALL")
                putExtra("text", text)
                putExtra("type", type)
                putExtra("who", who)
            }
            
            // Any failure to start the service is swallowed, so a failed alert never stops the
            // screening response that follows.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    service.startForegroundService(intent)
                } else {
                    service.startService(intent)
                }
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * Opens an external sender activity by explicit component with the formatted number, skipping
     * it when that app is missing. It then always schedules the block-notifier job. Finally it
     * optionally posts a local notification.
     */
    fun forwardToNotifier(e: CallRecord) {
        try {
            val mIntent = android.content.Intent().apply {
                component = android.content.ComponentName(
                    "callfilter.notifysender",
                    "callfilter.notifysender.SmsSenderActivity"
                )
                putExtra("phone_number", NumberFormatter.format(applicationContext, e.number))
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            }
            applicationContext.startActivity(mIntent)
        } catch (ex: ActivityNotFoundException) {
            // Notifier is not installed – silently ignore
        }
        scheduleBlockNotification(this, e.number)

        // Notification summarizing the block
        if (preferences.getBoolean("notifyIfBlocking", true)) {
            val category = categoryLabel(e)
            // A label of "0" or "" gives only the category. Label "Spam" gives "<category>, Spam".
            val message = if (e.label == "0" || e.label == "")
                category
            else
                "$category, ${e.label}"
            CallHelper(applicationContext).notifyBlocked(
                NumberFormatter.format(applicationContext, e.number), message
            )
        }
    }

    /**
     * Writes the call with the current local time, formatted as day.month.year hour:minute. The
     * recent value is passed through to addCall: 0 for a first call, 1 for a repeat within
     * isRecentCall's window.
     */
    fun logCall(e: CallRecord, recent: Int) {
        if (hideContacts && contactFound) {
            // do nothing if hiding contacts setting is active, and the call's number is contact
        } else {
            // log your call into the database
            val db = BwDatabase(this, 2)
            val zone = TimeZone.getDefault()
            val formatter = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault()).apply { timeZone = zone }
            val currentDate = formatter.format(Date())
            val loggedCall = CallRecord(e.number, currentDate, e.label, e.kind, e.code)
            // The record is rebuilt with the current time, so flag has to be copied by hand.
            loggedCall.flag = e.flag
            // Kinds "0" and "3", like any kind outside this list, mean no list gave a verdict.
            // Only those, on a first call, prompt the user to report the number, unless "notAsk"
            // is set.
            if (e.kind !="1"&& e.kind !="5"&& e.kind !="6"&& e.kind !="2"
             && e.kind !="4" && e.kind !="7" && e.kind !="8"){
             // Ask about numbers without a list verdict unless disabled
                if (recent == 0&& !preferences.getBoolean("notAsk", false)) {
                    CallHelper(applicationContext).askToReport(NumberFormatter.format(applicationContext, e.number))
                }
            }
            db.addCall(loggedCall, recent)
        }
        
    }

    /**
     * Logs a contact-policy decision with an empty label. Type 1 writes kind "2", code "209", and
     * any other type writes kind "4", code "409". It always writes with recent 0.
     */
    fun logDecision(e: CallRecord, type: Int) {
        val db = BwDatabase(this, 2)
        val zone = java.util.TimeZone.getDefault()
        val formatter = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault()).apply { timeZone = zone }
        val currentDate = formatter.format(Date())

        val loggedCall = if (type == 1) {
            // Block state
            CallRecord(e.number, currentDate, "", "2", "209")
        } else {
            // Allow state
            CallRecord(e.number, currentDate, "", "4", "409")
        }

        db.addCall(loggedCall, 0)
    }

    /**
     * Read, add one, then write asynchronously with apply, in the separate "Main" store rather
     * than "Settings".
     */
    fun incrementBlockCounter() {
        val sharedPrefs = applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
        val edit = sharedPrefs.edit()
        val blockCounter = sharedPrefs.getInt("blockCounter", 0)
        edit.putInt("blockCounter", blockCounter + 1)
        edit.apply()
    }

    /**
     * Turns screenResult into the final response. A kind of "1" or "7" blocks and any other kind
     * allows. The path depends on whether this number called within the last 240 seconds.
     */
    fun completeScreening() {
        if (processing) return
        processing = true
        val details = callDetails
        
        // Before API 29 there is no call direction, so every screened call goes down this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!isRecentCall(phoneNumber)) {
                // Unrecent
                CoroutineScope(Dispatchers.Main).launch { logCall(screenResult, 0) }
                if (screenResult.kind == "1" || screenResult.kind == "7") {
                    CoroutineScope(Dispatchers.Main).launch {
                        forwardToNotifier(screenResult)
                        incrementBlockCounter()
                    }
                    // respondWithNotice runs before the final response and can itself send an
                    // allow response in passive or hybrid mode.
                    respondWithNotice(details, categoryLabel(screenResult), 1, "")
                    respondToCall(details, createBlockResponse())
                } else {
                    respondWithNotice(details, categoryLabel(screenResult), 5, "")
                    respondToCall(details, createAllowResponse())
                }
                return
            } else {
                // A repeat within the window is logged with recent 1 and does not forward, count
                // or show a block notice.
                CoroutineScope(Dispatchers.Main).launch { logCall(screenResult, 1) }
                if (screenResult.kind == "1" || screenResult.kind == "7") {
                    // no hide if recent call
                    respondToCall(details, createBlockResponse())
                    return
                } else {
                    // sleep and fire allow response
                    Thread.sleep(2000)
                    respondWithNotice(details, categoryLabel(screenResult), 5, "")
                    respondToCall(details, createAllowResponse())
                    return
                }
            }
        } else {
            // API 29+: only incoming calls
            if ((details.callDirection == Call.Details.DIRECTION_INCOMING)) {
                 if (!isRecentCall(phoneNumber)) {
                     CoroutineScope(Dispatchers.Main).launch { logCall(screenResult, 0) }
                    if (screenResult.kind == "1" || screenResult.kind == "7") {
                        CoroutineScope(Dispatchers.Main).launch {
                            forwardToNotifier(screenResult)
                            incrementBlockCounter()
                        }
                        respondWithNotice(details, categoryLabel(screenResult), 1, "")
                        respondToCall(details, createBlockResponse()) 
                    } else {
                        respondWithNotice(details, categoryLabel(screenResult), 5, "")
                        respondToCall(details, createAllowResponse())
                    }
                 
                 } else {
                     CoroutineScope(Dispatchers.Main).launch { logCall(screenResult, 1) }
                    if (screenResult.kind == "1" || screenResult.kind == "7") {
                        // no hide if recent call
                        respondToCall(details, createBlockResponse())
                    } else {
                        // sleep and fire allow response
                        Thread.sleep(2000)
                        respondWithNotice(details, categoryLabel(screenResult), 5, "")
                        respondToCall(details, createAllowResponse())
                    }
                 }
            }
        }
    } 

    /**
     * Every block response disallows the call and skips the call log and the notification. On API
     * 29 and above, "muteCalls" silences the call instead of rejecting it, because setSilenceCall
     * exists only from that level.
     */
    fun createBlockResponse(): CallScreeningService.CallResponse {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val muteCalls = preferences.getBoolean("muteCalls", false)
        if (muteCalls) {
            // Silence the call instead of rejecting it
            return CallScreeningService.CallResponse.Builder()
                .setDisallowCall(true)
                .setSilenceCall(true)
                .setSkipCallLog(true)
                .setSkipNotification(true)
                .build()
        }

        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(true)
            .setSkipNotification(true)
            .build()
      } else {
        // Before API 29: No muting support, just block
        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(true)
            .setSkipNotification(true)
            .build()
      }
    }
    
    /**
     * list 1 checks the white list and list 2 the black list. The value is remapped before
     * checkNumber, so a white-list check passes 2 and a black-list check passes 1. A match whose
     * kind does not fit the list returns without a verdict, and the chain continues.
     */
    fun checkRecentLists(list: Int) {
        val details = callDetails

        if (!dbOpened) {
            bwDatabase = BwDatabase(applicationContext, "bwDB", null, 3, 1)
            dbOpened = true
        }

        val rule = when (list) {
            1 -> 2  // white list
            2 -> 1  // black list
            else -> list
        }

        // Example: list 2 is passed to checkNumber as 1. A result of kind 1 then blocks with code
        // "109", and categoryLabel turns that into the recent black-list text.
        bwResult = bwDatabase.checkNumber(phoneNumber, applicationContext, true, rule)

        if (bwResult.kind > 0) {
            if (bwResult.kind == 1 && list == 2) { // 2 is block!
                if (!isRecentCall(phoneNumber)) {
                    screenResult.label = bwResult.text
                    screenResult.kind = "1"
                    screenResult.code = "109"
                    forwardToNotifier(screenResult)
                    incrementBlockCounter()
                    logCall(screenResult, 0)
                } else {
                    // A repeat is logged with screenResult unchanged and recent 1, and it skips
                    // the forward and the counter.
                    logCall(screenResult, 1)
                }
                respondWithNotice(details, getString(R.string.sRecentBlackList), 1, bwResult.text)
                respondToCall(details, createBlockResponse())
                throw StopScreeningException()
            } else if (list == 1 && bwResult.kind == 2) { // 1 is allow!
                if (!isRecentCall(phoneNumber)) {
                //log only if not recent
                    screenResult.label = bwResult.text
                    screenResult.kind = "5"
                    screenResult.code = "509"
                    logCall(screenResult, 0)
                } else {
                    logCall(screenResult, 1)
                }
                respondWithNotice(details, getString(R.string.sRecentWhiteList), 5, bwResult.text)
                respondToCall(details, createAllowResponse())
                throw StopScreeningException()
            }
        }
    }

    /**
     * Chooses notification text from the last character of the code. For example, "6091" ends in
     * "1" and gives sCat_1. A last character of "0" gives "undef", which respondWithNotice treats
     * as no notice. An empty code falls to the hidden-number text.
     */
    fun categoryLabel(e: CallRecord): String {
    // Generate 'what' string for filter type for notifications
    var answer = when (e.code.takeLast(1)) {
        "0" -> "undef"
        "1" -> getString(R.string.sCat_1)
        "2" -> getString(R.string.sCat_2)
        "3" -> getString(R.string.sCat_3)
        "4" -> getString(R.string.sCat_4)
        "5" -> getString(R.string.sCat_5)
        "6" -> getString(R.string.sCat_6)
        "7" -> getString(R.string.sCat_7)
        "8" -> getString(R.string.sCat_8)
        "9" -> getString(R.string.sScreenBlackList)
        else -> getString(R.string.hiddenNum)
    }
    // A code ending in "9" is labelled by kind instead. For example, code "109" with kind "1"
    // gives the recent black-list text. Kinds outside the listed ones get the self-contact text.
    if (e.code.takeLast(1) == "9") {
        return when (e.kind) {
            "1" -> getString(R.string.sRecentBlackList).toString()
            "5" -> getString(R.string.sRecentWhiteList).toString()
            "6" -> getString(R.string.setting_ignore_contacts).toString()
            "2" -> getString(R.string.unsafe_blockExpectContacts).toString()
            "4" -> getString(R.string.unsafe_blockExpectContacts).toString()
            "7" -> {
                    var text = getString(R.string.cloud_list).toString()
                    if (text.isNotEmpty()) {
                    // Upper-cases only the first character of the cloud-list name. An empty string
                    // is returned unchanged.
                    text = text[0].uppercase() + text.substring(1)
                    }
                    text  
                    }
            "8" -> {
                    var text = getString(R.string.cloud_list).toString()
                    if (text.isNotEmpty()) {
                    text = text[0].uppercase() + text.substring(1)
                    }
                    text 
                    }
            else -> getString(R.string.sRecentSelfContact).toString()
        }
    }

    return answer
    }

    /**
     * Waits for the online lookup and ends screening when the result's third code character is
     * "9". Otherwise it waits for the cloud-list job and applies the same test. If neither
     * matches, it returns and the next rule runs.
     */
    suspend fun resolveCallerInfo() {
        // Waiting cloud and check cache
        var ref = CallRecord(phoneNumber, "", "", "0", "0")
        if (cloudJob != null) {
            ref = cloudJob!!.await()
            // A non-"0" kind in fallbackResult means lookupOnlineCache saw a list flag, so that
            // record replaces the online result.
            if (fallbackResult.kind != "0") {
                ref = fallbackResult
            }
        } 
        // A code of exactly "0" counts as no category. Example: the online answer "1090" becomes
        // kind "7" and code "199". Its third character is "9", so completeScreening runs and
        // blocks the call because the kind is "7".
        val categ = if (ref?.code.toString() == "0") "0" else ref?.code.toString()[2].toString()
        // A third digit of 9 marks a cloud verdict, which ends screening here without waiting for
        // the cloud-list job.
        if (categ == "9") { // hide! block!
            screenResult = ref ?: CallRecord(phoneNumber, "", "", "0", "0")
            // Matching here does not force a block. completeScreening still allows the call unless
            // the kind is "1" or "7".
            completeScreening()
            throw StopScreeningException()    
        }
        // Waiting for the cloud list
        if (cloudListJob != null) {
            // When the cloud-list job exists, its result replaces the online one for the second
            // test.
            ref = cloudListJob!!.await()
        }
        val recCateg = if (ref?.code.toString() == "0") "0" else ref?.code.toString()[2].toString()
        
        if (recCateg == "9") { // hide! block!
            screenResult = ref ?: CallRecord(phoneNumber, "", "", "0", "0")
            completeScreening()
            throw StopScreeningException()
        }
    }
    
    /**
     * Does nothing when the text is "undef". Passive mode or screeningMode 1 alerts and allows for
     * any type. Hybrid mode alerts and allows only allow-type notices. In every other case the
     * caller's own response stands.
     */
    fun respondWithNotice(
        details: Call.Details,
        what: String,
        type: Int,
        who: String
    ) {
        if (what != "undef") {
            if (preferences.getBoolean("passiveMode", false) || screeningMode == 1) {
                sendAlert(this, what, type, who)
                respondToCall(details, createAllowResponse())
            } else if (preferences.getBoolean("hybridMode", false) && type == 5) {
                sendAlert(this, what, type, who)
                respondToCall(details, createAllowResponse())
            }
        }
    }

    /**
     * Checks the CallsCache database first, then a prefix-named list file under dddata, then the
     * longest existing prefix file under zzdata. The number must be non-empty, which holds because
     * onScreenCall only starts this lookup for normalized numbers of two or more characters.
     */
    fun lookupLocalCache(number: String): CallRecord {
        val e = CallRecord(number, "", "", "0", "0")
        val applicationContext = this.applicationContext

        // Lookup call in your local cache db
        val cache = BwDatabase(applicationContext, "CallsCache", null, 4, 0)
        cache.prepare()
        val cacheRes = cache.findCached(number)
        // A cached kind other than "0" counts as a hit and returns that kind and code.
        if (cacheRes.kind != "0") {
            e.kind = cacheRes.kind
            e.code = cacheRes.code
            return e // Return immediately if found in cache
        }

        // Initialize searchNumber and trim prefix if needed
            var searchNumber = number
            if (searchNumber[0].toString() == "+") searchNumber = number.substring(1)
            // After dropping the plus, a number of one character or less returns the empty record.
            if (searchNumber.length <= 1) return e

            // Prepare scheme for matching lists
            var myPath: String
            val filePrefix = "db"
            var myCode: String
            
            // Numbers shorter than 10 digits share the "ssn" file. Longer ones use their first
            // three digits: "4951234567" opens dddata/db495.zdata.
            if (searchNumber.length < 10) {
                myPath = "${applicationContext.filesDir}/dddata/dbssn.zdata"
                myCode = "ssn"
            } else {
                myCode = searchNumber.substring(0, 3)
                myPath = "${applicationContext.filesDir}/dddata/db$myCode.zdata"
            }

            // First look in the dddata list
            if (File(myPath).exists()) {
                val listStream = try {
                    BufferedInputStream(FileInputStream(myPath), 1024)
                } catch (ex: FileNotFoundException) {
                    // If the file exists but cannot be opened, the lookup stops here and skips the
                    // zzdata files.
                    return e
                }
                val answer1 = ListReader(searchNumber, listStream, myPath)

                val ans1=answer1.find(); 
                if (ans1!="0"){
                    // ListReader.find returns "0" on a miss. Otherwise a first character of "1"
                    // gives kind "1" and any other gives "5". A result of "13" gives kind "1" and
                    // code "103".
                    val category =if (ans1[0].toString()=="1") ans1[0].toString() else "5"
                    val code = ans1[0].toString()+ "0" + ans1[1]
                    return CallRecord(
                        number, "", "", category, code, ""
                    )
                } 
            }

            // then the zzdata range files
            if (searchNumber.length < 10) {
                myPath = "${applicationContext.filesDir}/zzdata/dbssn.zdata"
                myCode = "ssn"
            } else {
                // Tries 6-, 5-, 4- and 3-digit prefixes and keeps the first file that exists. If
                // "495123" is missing but "49512" exists, db49512.zdata is read. If none exist,
                // the 3-digit path is still tried and fails below.
                myCode = searchNumber.substring(0, 6)
                myPath = "${applicationContext.filesDir}/zzdata/db$myCode.zdata"
                if (!File(myPath).exists()) {
                    myCode = searchNumber.substring(0, 5)
                    myPath = "${applicationContext.filesDir}/zzdata/db$myCode.zdata"
                    if (!File(myPath).exists()) {
                        myCode = searchNumber.substring(0, 4)
                        myPath = "${applicationContext.filesDir}/zzdata/db$myCode.zdata"
                        if (!File(myPath).exists()) {
                            myCode = searchNumber.substring(0, 3)
                            myPath = "${applicationContext.filesDir}/zzdata/db$myCode.zdata"
                        }
                    }
                }
            }
            val rangeStream = try {
                // Try to create a BufferedInputStream from the file at 'myPath'
                BufferedInputStream(
                    FileInputStream(myPath),
                    1024
                )
            } catch (ex: FileNotFoundException) {
                // requested file not found, so check whether the index lists it
                val codeTest = filePrefix+myCode+".zdata"
                val indexPath = "${applicationContext.filesDir}/zzdata/index.dat"
                try {
                    // If the index does not list the missing file name, the lookup ends with no
                    // result and no download request.
                    if (File(indexPath).readLines().none { it == codeTest }) {
                        return e
                    }
                } catch (ex2: Exception) {
                    // index unreadable: still request the data files
                    }
                // Listed in the index but missing: request the data files
                CallHelper(applicationContext).updateIndexes()
                return e
            }
            val resLookUp = ListReader(searchNumber, rangeStream, myPath).find()
            if (resLookUp != "0") {
                val category =if (resLookUp[0].toString()=="1") resLookUp[0].toString() else "5"
                val code = resLookUp[0].toString()+ "0" + resLookUp[1]
                return CallRecord(
                    number, "", "",  category, code, ""
                )
            }
        

        // If no results return empty record
        return e
        }

    /**
     * Runs the online lookup only when "isSubscribed" and "onlineMode" are both true. cloudJob is
     * also started when only clOnline is on, and in that case this returns the empty record. An
     * answer of "-1" also leaves the record empty.
     */
    fun lookupOnlineCache(number: String): CallRecord {
        // Lookup "cloud" lists
        var e = CallRecord(number, "", "", "0", "0")
        
        val isSubscribed = preferences.getBoolean("isSubscribed", false)
        val mayRequestOnline = preferences.getBoolean("onlineMode", true)
        val clName = preferences.getString("clName", "") ?: ""
        val clName2 = preferences.getString("clName2", "") ?: ""
        
        if (isSubscribed && mayRequestOnline) {
            val answer = CallHelper(applicationContext).lookupOnline(number)
            if (answer != "0" && answer != "-1") {
                // The first answer character is the category: "0" means none, "1" means block, and
                // anything else becomes "5". The code is the first character, then "9", then the
                // third character.
                var category =answer[0].toString()
                if (category!="0"){
                    if (category!="1") category="5"
                    val code = answer[0].toString()+ "9" + answer[2]
                    e = CallRecord(number, "", "", category, code, "")
                } 
                if (answer.length>3){
                    val flag = answer[3].toString()
                    if (flag != "0") {
                        // This is the same object as fallbackResult, so the changes below are what
                        // resolveCallerInfo later sees.
                        val fallback = fallbackResult
                        fallback.number = phoneNumber
                        if (flag == "1") {
                            fallback.kind = "7"
                            fallback.code = "199"
                        } else if (flag == "5") {
                            fallback.kind = "8"
                            fallback.code = "599"
                        } 
                        // The list name is used as the label only when clName2 is shorter than two
                        // characters.
                        if (clName2.length < 2) {
                            fallback.label = clName 
                        }
                        fallback.flag = true
                    }
                }
                // A third character of "9" maps category "1" to kind "7" and category "5" to kind
                // "8". A category of "0" stays "0".
                if (answer[2].toString()=="9"){
                    if (category=="1") category="7"
                    e.kind = if (category=="5") "8" else category
                    if (clName2.length < 2) {
                        e.label = clName 
                    }
                }
                e.flag=true
                return e
            }
            // "0" means the number is not listed. The record is flagged and gets code "090", whose
            // third character "0" lets resolveCallerInfo go on to the cloud list.
            if (answer == "0") {
                e.flag=true
                e.code = "090"
            }
        }
        return e
    }

    /**
     * With both clName2 and clName set, the query uses the key stored in the "Security"
     * preferences. With only clName set, the query uses clName itself. With neither set, it
     * returns the empty record.
     */
    fun lookupCloudList(number:String):CallRecord{
        var ref = CallRecord(number, "", "", "0", "0")
        val b = CallHelper(applicationContext)
        val clName = preferences.getString("clName", "") ?: ""
        val clName2 = preferences.getString("clName2", "") ?: ""
        val mtch = clName2
        if (mtch!="" && clName !=""){
            val secureSharedPreferences = applicationContext.getSharedPreferences("Security", Context.MODE_PRIVATE)
            val key = secureSharedPreferences?.getString("key", "") ?: ""
            // The query uses the phoneNumber field, not the argument. The two hold the same value
            // when this is started from onScreenCall.
            ref=b.queryCloudList(phoneNumber,key)
        } else if (clName!="") {
            ref=b.queryCloudList(phoneNumber,clName)
            }
        return ref
    } 
    /**
     * Compares the stored last-call time, in epoch seconds, with the current time. For example, a
     * last call at 1000 and a current time of 1200 differ by 200, which is under 240, so the call
     * is recent.
     */
    fun isRecentCall(number: String): Boolean {
        val callsDatabase = BwDatabase(this, 2)
        val lastTime = callsDatabase.lastCallTime(number)
        val timestamp = System.currentTimeMillis()
        val nowTime = (timestamp / 1000).toInt()
        return (nowTime - lastTime) < 240
    }
    /**
     * Waits for the online result and switches to the local list result when that exists and the
     * online result either has "9" as its third code character or has kind "0". The chosen record
     * ends screening only if its kind is not "0". Otherwise the next rule runs.
     */
    suspend fun awaitLookups() {
        var ref: CallRecord? = CallRecord(phoneNumber, "", "", "0", "0")
        val jobCloud = cloudJob
        val waitList = communityJob != null
        if (jobCloud != null) {
            ref = jobCloud.await()
        } 
        // Example: an online answer of "0" gives code "090" and kind "0", so the local list result
        // is awaited and used in its place.
        val categ = if (ref?.code.toString() == "0") "0" else ref?.code.toString()[2].toString()   
        if ((categ=="9" || ref?.kind=="0") && waitList){
            ref = communityJob?.await()
        }
        // A null result from the local lookup falls back to an empty record, so the kind test
        // below is safe.
        if (ref == null) {
            ref = CallRecord(phoneNumber, "", "", "0", "0")
        }
        if (ref.kind!="0"){
            screenResult = ref
            completeScreening()
            throw StopScreeningException()
        }
    }
    /**
     * Runs enabled rules in list order. A StopScreeningException from any handler leaves the loop
     * and skips the completeScreening queued after this call.
     */
    suspend fun dispatchHandlers() {

    for (item in ruleItems) {
        if (item.enabled) {
             handlers[item.ruleType]?.invoke()
            }
        }
    }

    /**
     * Answers outgoing calls, paused screening, hidden numbers and unusable numbers directly. Any
     * other call gets its background lookups started and its rule chain launched, and then this
     * method returns before the verdict is known.
     */
    override fun onScreenCall(details: Call.Details) {

        // Variables
        this.callDetails = details
        
        // Connect to application preferences
        this.preferences = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)

        // Both lookup switches default to on when never set.
        this.onlineMode = preferences.getBoolean("onlineMode", true)//  online mode
        val useClList = preferences.getBoolean("clOnline", true);
        this.clOnline = useClList; // listed cloud list enabled
        this.cacheData = preferences.getString("cacheData", "0000").toString()

        // The rules are read again for every call, so edits take effect on the next call.
        ruleItems = ListReader(applicationContext).readRules()
        this.hasCloudRule = ruleItems.any { it.enabled && it.ruleType == RuleType.CLOUD }
        this.hasCommunityRule = ruleItems.any { it.enabled && it.ruleType == RuleType.COMMUNITY }

        // Outgoing calls on API 29 and above are allowed before the pause check and before any
        // number handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details.callDirection == Call.Details.DIRECTION_OUTGOING) {
            respondToCall(details, createAllowResponse())
            return
        }

        // screening is paused until the stored time
        if (preferences.getLong("disable", 0) > System.currentTimeMillis()) {
            if (!preferences.getBoolean("hybridMode", false)) {
                // If not in hybrid mode, respond with allow and exit
                respondToCall(details, createAllowResponse())
                return
            } else {
                // If in hybrid mode, change screening mode and continue
                screeningMode = 1
            }
        }

        // Get caller's number with fallback handling
         phoneNumber = try {
            // A null handle, or a null scheme-specific part forced by "!!", throws
            // NullPointerException. The number then becomes "hidden".
            details.handle.schemeSpecificPart!!
        } catch (e: NullPointerException) {
            "hidden"
        } catch (e: IllegalStateException) {
            // No such element.
            "hidden"
        }

        
        // Hidden callers get no lookups and no rules. "blockHiddenSet" defaults to true and blocks
        // with kind "1" and code "1000". When it is false, the call is allowed with kind "5" and
        // code "5000".
        if (phoneNumber == "hidden") {
            // Hidden number handling
            val e: CallRecord
            if (!preferences.getBoolean("blockHiddenSet", true)) {
                e = CallRecord(
                    getString(R.string.hiddenNum), "", "", "5", "5000"
                )
                logCall(e, 0)
                respondWithNotice(details, getString(R.string.hiddenNum), 1, "")
                respondToCall(details, createAllowResponse())
            } else {
                e = CallRecord(
                    getString(R.string.hiddenNum), "", "", "1", "1000"
                )
                forwardToNotifier(e)
                // Block this call
                logCall(e, 0)
                respondWithNotice(details, getString(R.string.hiddenNum), 1, "")
                respondToCall(details, createBlockResponse())
            }
            return
            
        } else {
            // Regular number processing
            // Get default country
            val country = getString(R.string.defaultCountryIso)
            val regionIso = country
            PhoneNumberUtils.formatNumberToE164(phoneNumber, country)

            // Normalize the number
            val raw = phoneNumber
            val normalized: String = run {
            if (raw.isBlank()) {
                ""
            } else {
                // Removes invisible characters, surrounding spaces, a "tel:" prefix and full-width
                // plus signs. An international "00" prefix followed by a digit then becomes "+".
                val cleaned = raw.replace(invisibleCharsRegex, "")
                    .trim()
                    .removePrefix("tel:")
                    .replace('＋', '+')
                    var s = cleaned
                    if (s.startsWith("00")) {
                        val rest = s.drop(2)
                        if (rest.isNotEmpty() && rest[0].isDigit()) {
                            s = "+$rest"
                        }
                    }
                    // Example: "0049 30 1234567" becomes "+49 30 1234567". That fails the regex
                    // because of the spaces, so it is parsed with the region and, if valid,
                    // formatted as "+49301234567".
                    if (s.matches(e164Regex)) {
                        s
                    } else {
                        val util = PhoneNumberUtil.getInstance()
                        // Vælg region: den angivne, ellers US

                        val regionSafe = regionIso.trim()
                            .uppercase(Locale.US)
                            .ifEmpty { "US" }

                        val viaLib: String? = try {
                            val pn = util.parse(s, regionSafe)
                            if (util.isValidNumber(pn)) {
                                util.format(
                                    pn,
                                    PhoneNumberUtil.PhoneNumberFormat.E164
                                )
                            } else null
                        } catch (ex: NumberParseException) {
                            null
                        }

                        // When parsing fails or the number is invalid, only digits remain and the
                        // plus is dropped, so the example above would become "49301234567".
                        if (!viaLib.isNullOrEmpty() && viaLib.matches(e164Regex)) {
                            viaLib
                        } else {
                            // Digits only.
                            s.filter { it.isDigit() }
                        }
                    }
                }
            }
        
            phoneNumber = normalized
            // Check if what we got was not a regular number
            if (normalized.length < 2) {
                    respondToCall(details, createAllowResponse())
                    return
                } else {
                    // Resets the verdict to an empty record, so a chain that runs out completes as
                    // an allow.
                    this.screenResult=CallRecord(phoneNumber, "", "", "0", "0")
                }
        }

        // The lookups start before the contact check and the handler setup, so they run while
        // those steps finish.
        var notHiddenAndNeedCloudLookup = onlineMode or clOnline;
        if (notHiddenAndNeedCloudLookup) {
            cloudJob=scope.async(Dispatchers.IO){ lookupOnlineCache(phoneNumber) }
        }
        if (hasCommunityRule) {
            communityJob=scope.async(Dispatchers.IO){ lookupLocalCache(phoneNumber) }
        }
        if (hasCloudRule) {
            cloudListJob=scope.async(Dispatchers.IO){ lookupCloudList(phoneNumber) }
        }

        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            if (isContact(applicationContext, phoneNumber)) {
                // Handle contact detected
                contactFound = true
            } 
        }
        hideContacts = preferences.getBoolean("hideContacts", false)
        // Each lambda captures this instance. CONTACTS acts only when "ignoreContacts" is on.
        // EXPECT_CONTACTS always applies its policy.
        handlers = mapOf(
            RuleType.WHITE_LIST to { checkRecentLists(1) },
            RuleType.BLACK_LIST to { checkRecentLists(2) },
            RuleType.CONTACTS to { if (preferences.getBoolean("ignoreContacts", false)) applyContactPolicy(this, "ignoreContacts") },
            RuleType.EXPECT_CONTACTS to { applyContactPolicy(this, "expectContacts") },
            RuleType.CLOUD to { resolveCallerInfo() },
            RuleType.COMMUNITY to { awaitLookups() },
        )
        // A chain that ends without a verdict completes as an unknown number.
        scope.launch { dispatchHandlers(); completeScreening() } // Initiate
        
}

}
