package com.velnoro.playlistsync.domain.combine

/** State of matching a track to a platform; stored by name. */
enum class TrackMatchStatus(val isLocked: Boolean = false) {
    Waiting,
    WaitingForConnection,
    Possible,
    Picked(isLocked = true),
    DuplicateMerged(isLocked = true),
    NotFound,
    NotOnPlatform,
    NotInLibrary,
    Failed,
}
