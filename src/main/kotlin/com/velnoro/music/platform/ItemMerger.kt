/*
 * Appends a fan's collected items after the bootstrap list, skipping any whose itemId is already
 * present.
 */
package com.velnoro.music.platform

/**
 * Merges fan-collected items into the bootstrap list without overwriting bootstrap values.
 */
fun mergeItems(
    bootstrapItems: List<Tralbum>,
    fanItems: BandcampPrivateItems?,
    bootstrapFanId: Long,
    fetchFanItems: (BandcampPrivateItems) -> List<Tralbum>,
): List<Tralbum> {
    // A missing or mismatched fan id returns the bootstrap list without calling fetchFanItems.
    if (fanItems == null || fanItems.fanId != bootstrapFanId) {
        return bootstrapItems
    }
    val collectionItems = fetchFanItems(fanItems)
    if (collectionItems.isEmpty()) {
        return bootstrapItems
    }
    // add returns false on repeats, so duplicates inside the collection itself are also dropped.
    val seenKeys = bootstrapItems.mapTo(mutableSetOf()) { it.itemId }
    val uniqueAdditions =
        collectionItems.filter { seenKeys.add(it.itemId) }
    if (uniqueAdditions.isEmpty()) {
        return bootstrapItems
    }
    return bootstrapItems + uniqueAdditions
}
