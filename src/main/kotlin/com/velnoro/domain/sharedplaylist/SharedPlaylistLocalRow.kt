/*
 * Pairs a track id with an item id that may be null.
 */
package com.velnoro.domain.sharedplaylist

data class SharedPlaylistLocalRow(
    val trackId: Long,
    val itemId: String?,
)
