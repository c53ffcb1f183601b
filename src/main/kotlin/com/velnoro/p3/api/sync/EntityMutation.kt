package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

/**
 * One entity mutation authored on a device.
 *
 *   entityType / entityKey — identify the mutated record.
 *   payloadJson            — the record's payload as JSON text.
 *   deleted                — tombstone flag.
 *   updatedAtMs            — wall-clock ms at authoring.
 */
@Serializable
data class EntityMutation(
    val entityType: String,
    val entityKey: String,
    val payloadJson: String,
    val deleted: Boolean = false,
    val updatedAtMs: Long,
)
