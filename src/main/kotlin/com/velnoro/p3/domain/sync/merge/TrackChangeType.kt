package com.velnoro.p3.domain.sync.merge

/** How a track changed in a list between two snapshots. */
enum class TrackChangeType {
    Unchanged,
    Added,
    Removed,
    Moved,
}
