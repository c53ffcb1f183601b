/*
 * Holds small helpers for ordering by timestamp, counting UTF-8 bytes and comparing JSON text by
 * structure.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.json.Json

object JsonComparer {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun isAfter(timestampA: Long, idA: String, timestampB: Long, idB: String): Boolean {
        // Ties on timestamp are broken by a lexicographic id comparison; with equal timestamps,
        // "b" is after "a".
        if (timestampA != timestampB) return timestampA > timestampB
        return idA.compareTo(idB) > 0
    }

    /**
     * Counts encoded bytes rather than characters, so "é" counts as 2.
     */
    fun utf8Length(part1: String, part2: String, part3: String): Long =
        part1.encodeToByteArray().size.toLong() +
            part2.encodeToByteArray().size.toLong() +
            part3.encodeToByteArray().size.toLong()

    fun jsonEquivalent(left: String, right: String): Boolean {
        // Identical text matches without parsing; if either side does not parse, the result is
        // false.
        if (left == right) return true
        val leftElement = runCatching { json.parseToJsonElement(left) }.getOrNull() ?: return false
        val rightElement = runCatching { json.parseToJsonElement(right) }.getOrNull() ?: return false
        return leftElement == rightElement
    }
}
