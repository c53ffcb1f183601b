package com.velnoro.data.sync

import com.velnoro.p3.logging.HexEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs

/** Canonical encoding of sync payload JSON. */
object SyncPayloadNormalizer {

    /** Keys ignored when normalizing payload JSON by entity type. */
    private val ignoredKeysByType: Map<String, Set<String>> = mapOf(
        "source_track" to setOf("titleNorm", "createdAtMs", "updatedAtMs"),
        "track" to setOf("titleNorm", "lastNonTangleAddedAt"),
        "artist" to setOf("displayName"),
        "tag" to setOf("leftLinkGroupUuid"),
    )

    /**
     * Normalize payload JSON by entity type and encode the result. Falls back to the raw
     * payload if it cannot be parsed or serialized.
     */
    fun normalizePayload(entityType: String, payloadJson: String): String {
        // Any parse or serialize exception falls back to the raw payload, so unparseable input is
        // still hex-encoded as given rather than failing the sync.
        val normalized =
            runCatching {
                val parsed = JsonConfig.json.parseToJsonElement(payloadJson)
                val ignoredKeys = ignoredKeysByType[entityType] ?: emptySet()
                val filtered: JsonElement =
                    if (ignoredKeys.isNotEmpty() && parsed is JsonObject) {
                        // Only top-level keys are dropped; ignored names inside nested objects are
                        // kept, and non-object payloads pass through unchanged.
                        JsonObject(parsed.filterKeys { key -> key !in ignoredKeys })
                    } else {
                        parsed
                    }
                serialize(filtered)
            }.getOrDefault(payloadJson)
        // The result is the hex of the UTF-8 bytes of the canonical JSON, so equal canonical forms
        // give equal strings.
        return HexEncoder.toHex(normalized.encodeToByteArray())
    }

    /**
     * Serializes [element] to canonical JSON. Object keys are sorted lexicographically (ordinal),
     * null-valued object entries are dropped, strings use the default JSON string escaping, and
     * numbers that are non-integral or of magnitude 9e15 or more use Kotlin default Double formatting.
     */
    private fun serialize(element: JsonElement): String {
        val sb = StringBuilder()
        writeCanonical(sb, element)
        return sb.toString()
    }

    private fun formatNumber(raw: String): String {
        // Non-numeric primitives such as true and false fail to parse and are written as their raw
        // content.
        val value = raw.toDoubleOrNull() ?: return raw
        if (value.isFinite()) {
            val asLong = value.toLong()
            // Below 9e15 (just under 2^53) a double holds every integer exactly, so "1.0" and
            // "1e3" become "1" and "1000". "1.5" stays "1.5", and "1e16" becomes "1.0E16".
            if (asLong.toDouble() == value && abs(value) < 9e15) {
                return asLong.toString()
            }
            return value.toString() // numeric-to-string: Kotlin Double toString format
        }
        // NaN and Infinity parse but are not finite, so their raw text is kept.
        return raw
    }

    private fun writeCanonical(
        sb: StringBuilder,
        element: JsonElement,
    ) {
        when (element) {
            is JsonObject -> {
                sb.append('{')
                // Null-valued entries are skipped; keys are NUL-stripped, then sorted ordinally.
                val sorted =
                    element.entries
                        .filter { it.value !is JsonNull }
                        .map { (key, value) -> stripNulChars(key) to value }
                        .sortedWith { a, b -> a.first.compareTo(b.first) }
                sorted.forEachIndexed { index, (key, child) ->
                    if (index > 0) sb.append(',')
                    // Wrapping the key in JsonPrimitive yields a quoted, escaped JSON string.
                    sb.append(JsonPrimitive(key).toString())
                    sb.append(':')
                    writeCanonical(sb, child)
                }
                sb.append('}')
            }
            is JsonArray -> {
                sb.append('[')
                element.forEachIndexed { index, child ->
                    if (index > 0) sb.append(',')
                    writeCanonical(sb, child)
                }
                sb.append(']')
            }
            // Object entries with null values are filtered out earlier, so this is reached only
            // for null array elements or a null root.
            JsonNull -> sb.append("null")
            is JsonPrimitive -> {
                // String values are NUL-stripped like keys; other primitives go through number formatting.
                sb.append(
                    if (element.isString) JsonPrimitive(stripNulChars(element.content)).toString()
                    else formatNumber(element.content),
                )
            }
        }
    }

    /** Removes U+0000 characters before comparison and escaping. */
    private fun stripNulChars(value: String): String =
        if (value.indexOf('\u0000') >= 0) value.replace("\u0000", "") else value
}
