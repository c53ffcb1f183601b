/*
 * Serializable record that pairs two identity strings with a creation timestamp in milliseconds.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class TrackSplitSyncPayload(
    val identityA: String,
    val identityB: String,
    val createdAtMs: Long,
)
