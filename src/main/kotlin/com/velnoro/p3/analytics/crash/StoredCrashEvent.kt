/*
 * Holds one crash event as a JSON line with a timestamp and properties. toJson writes that shape
 * and parse reads it back.
 */
package com.velnoro.p3.analytics.crash

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal data class StoredCrashEvent(
    val timestamp: String,
    val properties: JsonObject,
) {

    fun toJson(): String = buildJsonObject {
        put("timestamp", timestamp)
        put("properties", properties)
    }.toString()

    companion object {
        // Malformed JSON, a missing key or non-object properties gives null instead of throwing.
        fun parse(line: String): StoredCrashEvent? = runCatching {
            val root = Json.parseToJsonElement(line).jsonObject
            StoredCrashEvent(
                root.getValue("timestamp").jsonPrimitive.content,
                root.getValue("properties").jsonObject,
            )
        }.getOrNull()
    }
}
