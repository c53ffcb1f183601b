package com.velnoro.app.domain.sync

/**
 * Matches occurrences across tags by pair key.
 * Base list order is preserved; other lists are consulted for additional entries.
 * Each occurrence taken from a tag also consumes one occurrence with the same key from every later tag.
 */
fun <T, K> matchOccurrences(
    baseTagId: String,
    sequences: Map<String, List<T>>,
    mergeOrder: List<String>,
    pairKey: (T) -> K
): List<T> {
    // The base tag always goes first, and tags absent from sequences are dropped.
    val tagOrder = (listOf(baseTagId) + mergeOrder).distinct()
        .filter { sequences.containsKey(it) }

    val buckets = tagOrder.associateWith { tagId ->
        val byKey = mutableMapOf<K, ArrayDeque<T>>()
        sequences[tagId].orEmpty().forEach { item ->
            byKey.getOrPut(pairKey(item)) { ArrayDeque() }.addLast(item)
        }
        byKey
    }

    val results = mutableListOf<T>()

    fun consumeMatches(
        tagId: String,
        otherTagIds: List<String>
    ) {
        val items = sequences[tagId].orEmpty()
        items.forEach { item ->
            val key = pairKey(item)
            // An occurrence already consumed by an earlier tag is skipped.
            val buffer = buckets.getValue(tagId)[key] ?: return@forEach
            val occurrence = buffer.removeFirstOrNull() ?: return@forEach
            otherTagIds.forEach { otherId ->
                buckets.getValue(otherId)[key]?.removeFirstOrNull()
            }
            results.add(occurrence)
        }
    }

    // Each later tag adds only its leftovers, e.g. base [a, b] and other [b, c] give [a, b, c].
    tagOrder.forEachIndexed { index, baseId ->
        consumeMatches(baseId, tagOrder.drop(index + 1))
    }

    return results
}
