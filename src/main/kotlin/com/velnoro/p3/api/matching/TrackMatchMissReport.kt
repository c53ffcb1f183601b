/*
 * Holds one serializable report of a track match miss: the platform searched, the queries tried
 * and the best candidate found.
 */
package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

/**
 * Only clientMissId, kind and searchedPlatform are required; the other fields default, so input
 * missing them still decodes.
 */
@Serializable
data class TrackMatchMissReport(
    val clientMissId: String,
    val kind: TrackMatchMissKind,
    val searchedPlatform: String,
    val sourcePlatform: String? = null,
    val sourceTrackId: String? = null,
    val queries: List<String> = emptyList(),
    val bestCandidateId: String? = null,
    val bestCandidateScore: Int? = null,
    val linkGroupUuid: String? = null,
    val targetListIdAtSource: String? = null,
)
