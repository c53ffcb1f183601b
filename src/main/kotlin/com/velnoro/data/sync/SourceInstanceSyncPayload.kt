/*
 * Serializable sync record for one source; only sourceType and syncKey are required, and status
 * defaults to Active.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SourceInstanceSyncPayload(
    val sourceType: String,
    val syncKey: String,
    val status: String = "Active",
    val name: String? = null,
    val rootPath: String? = null,
    val updatedAtMs: Long? = null,
) {
    companion object
}
