package com.velnoro.domain.sync.live

/** What live sync of a source cannot do. */
enum class LiveSyncLimit {
    IncomingOnly,
    AddOnly,
    NoUndo,
}
