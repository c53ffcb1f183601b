package com.velnoro.platform.itunes

import kotlinx.serialization.Serializable

/** The kind of a library playlist: the whole library, the Music list, another built-in one, or the user's own. */
@Serializable
enum class ITunesDistinguishedKind {
    Library,
    Music,
    Other,
    User,
}
