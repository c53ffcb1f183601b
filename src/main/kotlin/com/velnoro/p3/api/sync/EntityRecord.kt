package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * One stored entity row as returned by the server.
 *
 *   serverSeq     — server-assigned sequence number of this row.
 *   writerDeviceId— which device wrote this row's current state.
 */
@Serializable
data class EntityRecord(
    val entityType: String,
    val entityKey: String,
    val payloadJson: String,
    val deleted: Boolean,
    val updatedAtMs: Long,
    val writerDeviceId: String,
    val serverSeq: Long,
)
