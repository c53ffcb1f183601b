package com.velnoro.p3.analytics

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Converts a map of arbitrary analytics property values to JsonElements.
 */
fun toJsonMap(map: Map<String, Any?>): Map<String, JsonElement> =
    map.mapValues { (_, v) -> toJsonElement(v) }

/**
 * Converts an arbitrary analytics property value to a JsonElement; values
 * of other types are converted through their string form.
 */
fun toJsonElement(value: Any?): JsonElement =
    when (value) {
        // Null becomes an explicit JSON null. Short and Byte are widened to Int. Lists, arrays and
        // sets become JSON arrays with their elements converted recursively. Maps, other
        // collections and primitive arrays such as IntArray fall through to their string form.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Short -> JsonPrimitive(value.toInt())
        is Byte -> JsonPrimitive(value.toInt())
        is Float -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        is Set<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
