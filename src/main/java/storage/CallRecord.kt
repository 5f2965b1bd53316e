package storage

/** A call and its verdict: kind "1" blocks, "5" allows, "0" is no verdict; code holds the category digits. */
class CallRecord(
    var number: String,
    val date: String,
    var label: String,
    var kind: String,
    var code: String,
    val extra: String = "",
) {
    /**
     * Not a constructor argument; set it after creating the record. addCall stores it as 1 or 0.
     */
    var flag = false
}

/** A block (kind 1) or allow (kind 2) list hit with the entry's text, or kind 0. */
class BwLookupResult(val kind: Int, val text: String)
