package com.velnoro.domain.sync.review

/** Whether a track added on one source can be placed on another. */
enum class CrossSourceReach {
    Ready,
    Looking,
    NeedsCheck,
    Unavailable,
}
