package com.velnoro.domain.sync.live

/** How a source's changes are noticed for live sync. */
enum class LiveChangeDetection {
    None,
    Watcher,
    Polling,
    BrowserExtension,
}
