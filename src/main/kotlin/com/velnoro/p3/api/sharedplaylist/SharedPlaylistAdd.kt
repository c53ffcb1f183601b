/*
 * Serializable payload of a clientRef and a SharedTrack; an omitted afterItemId decodes as null.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistAdd(
    val clientRef: String,
    val track: SharedTrack,
    val afterItemId: String? = null,
) {
    companion object;
}
