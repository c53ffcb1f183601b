package com.velnoro.domain.merge

/**
 * Per-album data needed for similarity scoring.
 */
data class AlbumComparisonData(
    val albumId: Long,
    val name: String,
    val artistNames: List<String>,
    val sourceIdentities: List<AlbumSourceIdentity>,
    val trackCount: Int,
    val parentTrackIds: Set<Long>,
    val hasCover: Boolean,
)
