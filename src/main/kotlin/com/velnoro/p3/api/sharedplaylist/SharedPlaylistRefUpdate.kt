/*
 * Serializable payload pairing an item ID with track refs and an optional ISRC, which defaults to
 * null.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistRefUpdate(
    val itemId: String,
    val refs: List<SharedTrackRef>,
    val isrc: String? = null,
)
