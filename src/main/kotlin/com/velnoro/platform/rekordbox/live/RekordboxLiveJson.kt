package com.velnoro.platform.rekordbox.live

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object RekordboxLiveJson {
    /** Keys that are left out when submitting items. */
    private val skipKeys = setOf("usn", "rb_local_usn", "rb_local_synced", "rb_local_deleted")

    /** Keys whose values are rewritten into the canonical timestamp shape. */
    private val timestampKeys = setOf("created_at", "updated_at")

    /**
     * Locally-stored timestamp shape, e.g. `2026-06-30 02:48:51.000 +10:00`, capturing the
     * date, time and offset so they can be joined as `2026-06-30T02:48:51.000+10:00`.
     */
    private val timestampPattern =
        Regex("""^(\d{4}-\d{2}-\d{2}) (\d{2}:\d{2}:\d{2}\.\d{3}) ([+-]\d{2}:\d{2})$""")

    fun toJsonItem(item: RekordboxLiveItem): JsonObject = buildJsonObject {
        put("action", item.action.wireName)
        putJsonObject("item") {
            put("__objectType", item.objectType)
            for ((key, value) in item.row) {
                if (key in skipKeys) continue
                if (key in timestampKeys) {
                    // Timestamps that are not strings or not recognisable are omitted.
                    val canonical = (value as? String)?.let(::normalizeTimestamp) ?: continue
                    put(key, canonical)
                } else {
                    put(key, value.toJsonPrimitive())
                }
            }
        }
    }

    fun toJsonPayload(items: List<RekordboxLiveItem>): String = buildJsonObject {
        put("items", JsonArray(items.map(::toJsonItem)))
        // localUSNs is always sent as an empty array.
        putJsonArray("localUSNs") {}
    }.toString()

    /**
     * Empty input gives no chunks; item order is kept across chunks.
     */
    fun chunkByLength(items: List<RekordboxLiveItem>, maxPayloadBytes: Int): List<List<RekordboxLiveItem>> {
        val chunks = mutableListOf<List<RekordboxLiveItem>>()
        var current = mutableListOf<RekordboxLiveItem>()
        var currentSize = 0
        for (item in items) {
            // Size is the character count of this item's JSON alone, without the payload wrapper.
            val itemSize = toJsonItem(item).toString().length
            // A chunk is closed only when non-empty, so an item over the limit forms its own
            // chunk. Example: limit 100 and sizes 60, 50, 30 give [60] and [50, 30].
            if (current.isNotEmpty() && currentSize + itemSize > maxPayloadBytes) {
                chunks += current
                current = mutableListOf()
                currentSize = 0
            }
            current += item
            currentSize += itemSize
        }
        if (current.isNotEmpty()) {
            chunks += current
        }
        return chunks
    }

    /**
     * Values other than strings, numbers and booleans are sent as their toString text.
     */
    private fun Any?.toJsonPrimitive(): JsonPrimitive = when (this) {
        null -> JsonNull
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }

    /** Rewrites a locally-stored timestamp (`2026-07-02 16:20:13.000 +10:00`) into the canonical
     *  form (`2026-07-02T16:20:13.000+10:00`). Returns null if the value isn't a recognisable
     *  timestamp. */
    fun normalizeTimestamp(value: String): String? {
        // Surrounding whitespace is trimmed first; any other shape, such as a missing offset,
        // gives null.
        val match = timestampPattern.matchEntire(value.trim()) ?: return null
        val (date, time, offset) = match.destructured
        return "${date}T$time$offset"
    }
}
