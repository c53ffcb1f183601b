/*
 * Serializable request body holding one required name, which must be present in the input for
 * decoding to succeed.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class RenameSharedPlaylistRequest(val name: String) {
    companion object
}
