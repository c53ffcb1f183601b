package com.velnoro.p3.domain.sync.merge

/** How a platform folder differs from the stored one. */
enum class FolderChangeType {
    Added,
    Renamed,
    Moved,
    Removed,
}
