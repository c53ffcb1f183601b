/*
 * Serializable record pairing a source instance sync key with a tag key.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SourceDefaultTagSyncPayload(
    val sourceInstanceSyncKey: String,
    val tagKey: String
)
