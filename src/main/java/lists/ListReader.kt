package lists

import android.content.Context
import callfilter.app.db.RuleType
import java.io.InputStream
import rules.RuleItem

/**
 * Reads the stored rule order (ListReader(context)), or looks a number up in one list file
 * (ListReader(searchNumber, stream, path)): dddata files hold lines "<number> <code>", zzdata files
 * range lines "<first> <last> <code>".
 */
class ListReader private constructor(
    private val context: Context?,
    private val searchNumber: String,
    private val stream: InputStream?,
    private val path: String,
) {
    constructor(context: Context) : this(context, "", null, "")
    constructor(searchNumber: String, stream: InputStream, path: String) : this(null, searchNumber, stream, path)

    /** The rules in the stored order; rules not stored yet follow in the default order, all on but EXPECT_CONTACTS. */
    fun readRules(): ArrayList<RuleItem> {
        val items = ArrayList<RuleItem>()
        // A missing or empty value gives no stored items, and every rule then comes from the
        // default loop below.
        val stored = context!!.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("ruleOrder", "") ?: ""
        for (entry in stored.split(",").filter { it.isNotEmpty() }) {
            // Each entry is "NAME:1" or "NAME:0". An entry without ':' or with an unknown name
            // throws.
            val (name, on) = entry.split(":")
            // Anything but "1" reads as off.
            items.add(RuleItem(RuleType.valueOf(name), on == "1"))
        }
        for (type in RuleType.values()) {
            // Missing types go at the end. For example, stored "CLOUD:0" gives CLOUD off first,
            // then WHITE_LIST, BLACK_LIST, CONTACTS, EXPECT_CONTACTS (off) and COMMUNITY.
            if (items.none { it.ruleType == type }) items.add(RuleItem(type, type != RuleType.EXPECT_CONTACTS))
        }
        return items
    }

    /** Stores the rules' order and on/off state for readRules. */
    fun writeRules(rules: List<RuleItem>) {
        // For example "WHITE_LIST:1,CLOUD:0". readRules parses exactly this format, so change both
        // together.
        val value = rules.joinToString(",") { "${it.ruleType.name}:${if (it.enabled) 1 else 0}" }
        context!!.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("ruleOrder", value).apply()
    }

    /** The two-digit code of the number in the list file, or "0" when it is not there. */
    fun find(): String {
        val ranges = path.contains("zzdata")
        // A number that does not parse as a Long gives "0" without reading the stream.
        val number = searchNumber.toLongOrNull() ?: return "0"
        // use closes the stream, also on an early return.
        stream!!.bufferedReader().use { reader ->
            for (line in reader.lineSequence()) {
                val parts = line.trim().split(Regex("\\s+"))
                // Range files compare numbers, inclusive at both ends: "100 199 12" matches 150.
                // Other files compare the text exactly. The first matching line wins.
                if (ranges && parts.size >= 3) {
                    // Lines whose bounds are not numbers are skipped.
                    val first = parts[0].toLongOrNull() ?: continue
                    val last = parts[1].toLongOrNull() ?: continue
                    if (number in first..last) return parts[2]
                } else if (!ranges && parts.size >= 2 && parts[0] == searchNumber) {
                    return parts[1]
                }
            }
        }
        return "0"
    }
}
