package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/** The caller's role in a shared playlist. */
@Serializable
enum class SharedPlaylistRole {
    OWNER,
    MEMBER,
}
