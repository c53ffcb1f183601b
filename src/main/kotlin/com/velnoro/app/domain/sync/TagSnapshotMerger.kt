/*
 * Merges the snapshot items of several tags into one ordered item list led by a base tag. Each
 * tag's items are first normalized into occurrences that carry a pair key and a per-track ordinal.
 * The tags are then ordered base first, then playlists, then crates, and matchOccurrences pairs
 * the occurrences across them. The matched items are renumbered from zero. findSnapshot picks the
 * base tag from its input and wraps the merge result in a TagSnapshot.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

/**
 * Merges snapshot items with occurrence matching so duplicates are handled by
 * per-tag ordinal.
 *
 * - pairKey is "idAtSource|playlistItemIdAtSource" (falls back to "occ:" plus the ordinal).
 * - occurrence ordinal is computed per (tagIdAtSource, idAtSource).
 */
object TagSnapshotMerger {

    fun mergeTagItems(
        source: Source,
        tagItems: List<TagItems>,
        baseTagId: String
    ): List<SnapshotItem> {
        if (tagItems.isEmpty()) return emptyList()
        val normalizedByTag = tagItems.associate { tagEntry ->
            tagEntry.tagIdAtSource to normalizeOccurrences(source, tagEntry.tagIdAtSource, tagEntry.items)
        }
        // If the base tag is not among the entries, the result is empty even when other tags have
        // items.
        val hasBaseList = tagItems.map { it.tagIdAtSource }.distinct().contains(baseTagId)
        if (!hasBaseList) return emptyList()
        val playlistTagIds = tagItems.filter { it.isPlaylist }.map { it.tagIdAtSource }
        val crateTagIds = tagItems.filter { !it.isPlaylist }.map { it.tagIdAtSource }
        // Playlists come ahead of crates here; matchOccurrences still puts baseTagId first and
        // drops any repeat of it.
        val mergeOrder = (playlistTagIds + crateTagIds).distinct()
        val matchedBase = matchOccurrences(
            baseTagId = baseTagId,
            sequences = normalizedByTag,
            mergeOrder = mergeOrder,
            pairKey = { it.pairKey }
        )
        // Positions come from the match order and not from the source, so three matched items get
        // positions 0, 1 and 2, and the third field is always null.
        return matchedBase.mapIndexed { index, item ->
            SnapshotItem(
                item.idAtSource,
                index,
                null,
                item.playlistItemIdAtSource,
                item.trackId
            )
        }
    }

    fun findSnapshot(
        source: Source,
        trackIds: List<String>,
        snapshotByTag: Map<String, TagSnapshot>
    ): TagSnapshot? {
        if (trackIds.isEmpty()) return null
        if (snapshotByTag.isEmpty()) return null
        // The base is the first id in trackIds that has a snapshot; for ["a", "b"] with only "b"
        // present, the base is "b".
        val baseTagId = trackIds.firstOrNull { snapshotByTag.containsKey(it) } ?: return null
        // Every entry is marked as a playlist, so the merge order follows the order of trackIds.
        val tagItems = trackIds.mapNotNull { trackId ->
            snapshotByTag[trackId]?.let { snapshot ->
                TagItems(trackId, snapshot.items, true)
            }
        }
        if (tagItems.isEmpty()) return null
        val merged = mergeTagItems(source, tagItems, baseTagId)
        return TagSnapshot(source, baseTagId, merged)
    }

    fun normalizeOccurrences(
        source: Source,
        tagIdAtSource: String,
        items: List<SnapshotItem>
    ): List<NormalizedOcc> {
        // Ordinals count per idAtSource within this one tag, in input order; items X, Y, X get
        // ordinals 0, 0 and 1.
        val ordinalsByTrack = mutableMapOf<String, Int>()
        return items
            .map { item ->
                val ordinal = ordinalsByTrack.getOrPut(item.idAtSource) { 0 }
                ordinalsByTrack[item.idAtSource] = ordinal + 1
                // For example, X with no playlist item id and ordinal 1 gives "X|occ:1", while X
                // with playlist item id "p7" gives "X|p7".
                val pairKey = "${item.idAtSource}|${item.playlistItemIdAtSource ?: "occ:$ordinal"}"
                NormalizedOcc(
                    tagIdAtSource = tagIdAtSource,
                    idAtSource = item.idAtSource,
                    playlistItemIdAtSource = item.playlistItemIdAtSource,
                    position = item.position,
                    occurrenceIndexWithinTag = ordinal,
                    pairKey = pairKey,
                    source = source,
                    trackId = item.trackId
                )
            }
            .sortedWith(compareBy<NormalizedOcc>({ it.position }, { it.occurrenceIndexWithinTag }))
    }

    data class TagItems(
        val tagIdAtSource: String,
        val items: List<SnapshotItem>,
        val isPlaylist: Boolean
    )

    data class NormalizedOcc(
        val tagIdAtSource: String,
        val idAtSource: String,
        val playlistItemIdAtSource: String?,
        val position: Int,
        val occurrenceIndexWithinTag: Int,
        val pairKey: String,
        val source: Source,
        val trackId: Long?
    )
}
