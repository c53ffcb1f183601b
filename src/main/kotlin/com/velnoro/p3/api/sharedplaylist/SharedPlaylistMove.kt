package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Moves one item within a shared playlist. [itemId] is the item to move;
 * [afterItemId] is the id of the item it should sit *after*.
 */
@Serializable
data class SharedPlaylistMove(
    val itemId: String,
    val afterItemId: String? = null,
)
