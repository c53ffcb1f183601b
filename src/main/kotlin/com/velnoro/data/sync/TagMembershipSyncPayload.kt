/*
 * Serializable sync record tying a source track key to a tag key, with status defaulting to ACTIVE
 * when absent.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class TagMembershipSyncPayload(
    val sourceTrackKey: String,
    val tagKey: String,
    val status: String = "ACTIVE"
)
