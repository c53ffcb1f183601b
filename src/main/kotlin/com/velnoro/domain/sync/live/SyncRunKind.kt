package com.velnoro.domain.sync.live

/** Why a sync runs; stored by name in the live sync journal. */
enum class SyncRunKind {
    Manual,
    Revert,
}
