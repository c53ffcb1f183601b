package com.velnoro.platform.search.permalink

/** What a parsed music link points at. */
enum class MusicPermalinkKind {
    TRACK,
    ALBUM,
    PLAYLIST,
    RELEASE,
    UNSUPPORTED,
}
