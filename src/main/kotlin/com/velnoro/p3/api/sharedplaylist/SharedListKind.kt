package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/** Whether a shared list is a playlist or a tag. */
@Serializable
enum class SharedListKind {
    PLAYLIST,
    TAG,
}
