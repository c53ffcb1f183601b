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
    ;

    /** Deleted lists are only recreated one at a time, never by an undo of all changes. */
    val isExcludedFromBulkUndo: Boolean get() = this == Deleted || this == IncomingDeleted
}
