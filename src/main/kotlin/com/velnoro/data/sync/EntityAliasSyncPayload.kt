/*
 * Serializable mapping from an old sync id to a new one, timestamped.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class EntityAliasSyncPayload(
    val oldSyncId: String,
    val newSyncId: String,
    val updatedAtMs: Long,
) {
    companion object
}
