package com.velnoro.p3.domain.sync.merge

/** How a list changed locally and remotely since the last sync. */
enum class PlaylistChangeStatus {
    NoPlaylistChanges,
    AddedLocally,
    AddedRemotely,
    RemovedLocally,
    RemovedRemotely,
    RenamedLocally,
    RenamedRemotely,
    RenamedBothSides,
    Modified,
    ModifiedBothSides,
}
