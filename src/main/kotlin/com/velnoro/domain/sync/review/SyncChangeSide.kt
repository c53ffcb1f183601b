package com.velnoro.domain.sync.review

/** Where a list change was made: in the library or on the platform. */
enum class SyncChangeSide {
    Tangle,
    Platform,
}
