package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * Represents a grouping of multiple tracks into a single merged track.
 */
@Serializable
data class MergeSubmission(
    /** The list of track identifiers to group together. */
    val tracks: List<MergeTrackIdentifier>,
    /** How this merge was made. */
    val mergeOrigin: MergeOrigin,
    /** Optional metadata for the merged track. */
    val trackMetadata: TrackMetadata? = null,
)
