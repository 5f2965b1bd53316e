package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import phone.NumberFormatter

/**
 * The app's SQLite stores, one table each: BwDatabase(context, 2) is the call log; "bwDB" (mode 1)
 * holds the block (rule 1) and allow (rule 2) lists; "CallsCache" (mode 0) the online lookup answers.
 */
class BwDatabase(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    private val mode: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * The two-argument form opens "callsDB" in mode 2, the call log.
     */
    constructor(context: Context, version: Int) : this(context, "callsDB", null, version, 2)

    /**
     * Only onUpgrade uses this name; every other query names its table directly. Any mode besides
     * 1 and 2 selects the cache.
     */
    private val table = when (mode) {
        2 -> "calls"
        1 -> "lists"
        else -> "cache"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            when (mode) {
                2 -> "CREATE TABLE calls (number TEXT, date TEXT, label TEXT, kind TEXT, code TEXT, flag INTEGER, recent INTEGER, time INTEGER)"
                1 -> "CREATE TABLE lists (number TEXT, rule INTEGER)"
                else -> "CREATE TABLE cache (number TEXT PRIMARY KEY, kind TEXT, code TEXT)"
            }
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade drops the table with all its rows and recreates it empty. No data carries
        // across versions.
        db.execSQL("DROP TABLE IF EXISTS $table")
        onCreate(db)
    }

    /** Logs a call; recent is 1 for a repeat within the recent window. */
    fun addCall(record: CallRecord, recent: Int) {
        val values = ContentValues()
        values.put("number", record.number)
        values.put("date", record.date)
        values.put("label", record.label)
        values.put("kind", record.kind)
        values.put("code", record.code)
        values.put("flag", if (record.flag) 1 else 0)
        values.put("recent", recent)
        // Stored in seconds, not milliseconds, so it fits the Int that lastCallTime returns.
        values.put("time", System.currentTimeMillis() / 1000)
        session { it.insert("calls", null, values) }
    }

    /** When the number's last logged call was, in epoch seconds; 0 when none. */
    fun lastCallTime(number: String): Int =
        session { db -> db.rawQuery("SELECT MAX(time) FROM calls WHERE number = ?", arrayOf(number)).use {
            // MAX always yields one row. With no matching call, its value is NULL.
            if (it.moveToFirst()) it.getInt(0) else 0
        } }

    /** Kind 1 (block list) or 2 (allow list) with the entry, when the number is in the rule's list; else kind 0. */
    fun checkNumber(number: String, context: Context, formatted: Boolean, rule: Int): BwLookupResult {
        // When formatted, both sides go through NumberFormatter, so differently written forms of
        // one number match. Otherwise the text must be identical. The first match in query order
        // is returned.
        val wanted = if (formatted) NumberFormatter.format(context, number) else number
        for (entry in listNumbers(rule)) {
            if ((if (formatted) NumberFormatter.format(context, entry) else entry) == wanted) {
                return BwLookupResult(rule, entry)
            }
        }
        return BwLookupResult(0, "")
    }

    fun listNumbers(rule: Int): List<String> =
        session { db -> db.rawQuery("SELECT number FROM lists WHERE rule = ?", arrayOf(rule.toString())).use {
            val numbers = ArrayList<String>()
            while (it.moveToNext()) numbers.add(it.getString(0))
            numbers
        } }

    fun addNumber(number: String, rule: Int) {
        val values = ContentValues()
        values.put("number", number)
        values.put("rule", rule)
        session { it.insert("lists", null, values) }
    }

    fun removeNumber(number: String, rule: Int) {
        // Removes every row with this number and rule, including duplicates, since addNumber never
        // checks for an existing entry.
        session { it.delete("lists", "number = ? AND rule = ?", arrayOf(number, rule.toString())) }
    }

    /** Opens the cache, creating it on first use. */
    fun prepare() {
        // Reading the version forces the database open, which runs onCreate when the file is new.
        session { it.version }
    }

    /** The cached kind and code of the number; kind "0" when it is not cached. */
    fun findCached(number: String): CallRecord =
        session { db -> db.rawQuery("SELECT kind, code FROM cache WHERE number = ?", arrayOf(number)).use {
            // Columns 0 and 1 follow the SELECT order: kind, then code.
            if (it.moveToFirst()) CallRecord(number, "", "", it.getString(0), it.getString(1))
            else CallRecord(number, "", "", "0", "0")
        } }

    fun storeCached(number: String, kind: String, code: String) {
        val values = ContentValues()
        values.put("number", number)
        values.put("kind", kind)
        values.put("code", code)
        // Number is the cache's primary key, so REPLACE keeps one row per number and the newest
        // answer wins.
        session { it.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE) }
    }

    fun clearCache() {
        session { it.delete("cache", null, null) }
    }

    /** Runs one step on the open database, then closes it. */
    private fun <T> session(step: (SQLiteDatabase) -> T): T = try {
        // Each public call opens and closes the database, so nothing stays open between calls. The
        // finally block also closes it when the step throws.
        step(writableDatabase)
    } finally {
        close()
    }
}
