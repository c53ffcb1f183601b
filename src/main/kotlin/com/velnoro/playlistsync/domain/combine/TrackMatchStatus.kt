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
    ;

    /** Still being looked for: waiting for a search or for the platform's connection. */
    val isUnresolved: Boolean get() = this == Waiting || this == WaitingForConnection

    fun isInProgress(): Boolean = isUnresolved

    /** A match the user or the search settled on. */
    fun isFound(): Boolean = this == Picked
}
