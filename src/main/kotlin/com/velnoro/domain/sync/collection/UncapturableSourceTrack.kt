package com.velnoro.domain.sync.collection

/**
 * A source track that cannot be captured, with its parent track and its id
 * at the source.
 */
data class UncapturableSourceTrack(
    val sourceInstanceSyncKey: String,
    val sourceTrackId: Long,
    val parentTrackId: Long,
    val idAtSource: String,
)
