package com.velnoro.domain.sync.review

/** What a list change does to a track. */
enum class SyncChangeKind {
    Add,
    Remove,
    Move,
}
