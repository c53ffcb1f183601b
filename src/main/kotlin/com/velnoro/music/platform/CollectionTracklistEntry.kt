/*
 * Holds one tracklist entry as a kotlinx-serializable value whose fields are all nullable and
 * default to null.
 */
package com.velnoro.music.platform

import kotlinx.serialization.Serializable

@Serializable
data class CollectionTracklistEntry(
    val id: Long? = null,
    val title: String? = null,
    val artist: String? = null,
    val duration: Double? = null,
)
