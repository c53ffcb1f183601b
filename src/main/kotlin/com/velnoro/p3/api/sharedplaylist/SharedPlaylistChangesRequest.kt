/*
 * Carries one batch of shared playlist edits as a serializable request payload.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to empty lists, or null for order, so partial payloads parse.
 */
@Serializable
data class SharedPlaylistChangesRequest(
    val adds: List<SharedPlaylistAdd> = emptyList(),
    val removeItemIds: List<String> = emptyList(),
    val order: List<String>? = null,
    val refUpdates: List<SharedPlaylistRefUpdate> = emptyList(),
    val moves: List<SharedPlaylistMove> = emptyList(),
)
