/*
 * Serializable request body where only id and name are required; any optional field left out of
 * the input takes its declared default when decoded.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class CreateSharedPlaylistRequest(
    val id: String,
    val name: String,
    val kind: SharedListKind = SharedListKind.PLAYLIST,
    val ownerListRef: String? = null,
    val collaborative: Boolean = false,
) {
    companion object
}
