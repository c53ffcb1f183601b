/*
 * Pairs a parent track with a source track's identifiers, audio URL, known BPM and key values, and
 * the analysis fields still missing.
 */
package com.velnoro.p3.domain.analysis

data class TrackAudioAnalysisCandidate(
    val parentTrackId: Long,
    val sourceTrackId: Long,
    val idAtSource: String,
    val audioUrl: String,
    val parentBpm: Float?,
    val parentKey: String?,
    val sourceBpm: Float?,
    val sourceKey: String?,
    val missingFields: Set<AudioAnalysisField>,
)
