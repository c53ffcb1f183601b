package com.velnoro.app.domain.sync

/** How a background source sync was started. */
enum class RunMode {
    Manual,
    Automatic,
    Live,
    Paused,
}
