/*
 * Serializable request body holding a single collaborative flag to set.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SetSharedPlaylistCollaborativeRequest(
    val collaborative: Boolean,
) {
    companion object;
}
