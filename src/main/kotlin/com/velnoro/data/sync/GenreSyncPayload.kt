/*
 * Serializable genre record holding two names: normName and displayName.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class GenreSyncPayload(
    val normName: String,
    val displayName: String,
) {
    companion object
}
