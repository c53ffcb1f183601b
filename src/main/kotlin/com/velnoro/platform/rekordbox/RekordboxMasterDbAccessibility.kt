package com.velnoro.platform.rekordbox

/** Whether a master.db path names a regular file, and whether it can be read. */
enum class RekordboxMasterDbAccessibility {
    Readable,
    Unreadable,
    Missing,
}
