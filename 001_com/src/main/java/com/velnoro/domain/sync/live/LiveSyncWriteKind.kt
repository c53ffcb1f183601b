package com.velnoro.domain.sync.live

/** The kind of write a live sync journal entry records; stored by name. */
enum class LiveSyncWriteKind {
    Created,
    Renamed,
    Deleted,
    Tracks,
    IncomingRenamed,
    IncomingDeleted,
    IncomingTracks,
}
