package com.velnoro.p3.data.room.operations

import com.velnoro.domain.merge.AlbumComparisonData

/**
 * Per-merge caches for album resolution, kept as two plain maps. Every lookup falls
 * through to the supplied fetch on a miss. The class is not thread-safe.
 */
class AlbumResolutionCache {

    /**
     * Keys are used exactly as given; nothing here lowercases them.
     */
    private val idsByLoweredName = HashMap<String, List<Long>>()

    private val comparisonByAlbumId = HashMap<Long, AlbumComparisonData?>()

    /**
     * Local candidates for an album identity (pre-lowercased name). Falls through to
     * [fetch] on a miss and remembers the result, `emptyList()` included.
     */
    suspend fun getAlbumIdsByLoweredName(
        loweredName: String,
        fetch: suspend () -> List<Long>,
    ): List<Long> {
        val cached = idsByLoweredName[loweredName]
        // Values are never null, so a cached emptyList() still counts as a hit.
        if (cached != null) return cached
        val value = fetch()
        idsByLoweredName[loweredName] = value
        return value
    }

    /**
     * Precedence-comparison data for one album, fetched on first need and reused by every
     * later lookup of the same album. A fetched `null` is remembered as well.
     */
    suspend fun getComparison(
        albumId: Long,
        fetch: suspend () -> AlbumComparisonData?,
    ): AlbumComparisonData? {
        // A plain get cannot tell a missing key from a remembered null, so containsKey keeps a
        // fetched null from triggering another fetch.
        if (comparisonByAlbumId.containsKey(albumId)) return comparisonByAlbumId[albumId]
        val value = fetch()
        comparisonByAlbumId[albumId] = value
        return value
    }

    /**
     * A new album was inserted for [loweredName] → [albumId]: add it to the index so a
     * later lookup of the same name finds it.
     */
    fun recordInsertedAlbum(loweredName: String, albumId: Long) {
        val current = idsByLoweredName[loweredName] ?: emptyList()
        // Skipping an id already present keeps a repeated record of the same insert from listing
        // the album twice.
        idsByLoweredName[loweredName] = if (albumId in current) current else current + albumId
    }

    /** A source was written to [albumId]: drop its cached comparison.
     */
    fun invalidateComparison(albumId: Long) {
        // The next getComparison for this album fetches fresh data.
        comparisonByAlbumId.remove(albumId)
    }
}
