package com.velnoro.platform.itunes

import kotlinx.serialization.Serializable

/** Where a library track's audio lives: a local file, a remote URL, or nowhere known. */
@Serializable
enum class ITunesLocationKind {
    File,
    Remote,
    Missing,
}
