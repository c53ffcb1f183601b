/*
 * Holds a serializable snapshot of one source's sync status, pending change count and timestamps.
 */
package com.velnoro.djlibrary.domain.core

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SourceInfo(
    val source: Source,
    val status: SourceStatus,
    val updatedAt: Instant?,
    val pendingChanges: Int,
    val lastSuccessfulSyncAt: Instant? = null,
)
