package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

/**
 * Wire model asking the server to forget reported track-match misses, named by their client ids.
 */
@Serializable
data class TrackMatchMissPurgeRequest(
    val clientMissIds: List<String>,
)
