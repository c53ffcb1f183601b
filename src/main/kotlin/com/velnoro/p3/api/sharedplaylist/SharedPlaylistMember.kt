package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/** One participant in a shared playlist's membership. */
@Serializable
data class SharedPlaylistMember(
    val userId: String,
    val name: String? = null,
    val role: SharedPlaylistRole,
    val collaborator: Boolean = true,
)
