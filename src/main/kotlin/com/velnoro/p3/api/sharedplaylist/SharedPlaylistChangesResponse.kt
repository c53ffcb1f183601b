/*
 * Serializable reply carrying a shared playlist state plus two string-to-string id maps, which
 * decode as empty when absent.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistChangesResponse(
    val state: SharedPlaylistState,
    val addedItemIds: Map<String, String> = emptyMap(),
    val mergedItemIds: Map<String, String> = emptyMap()
)
