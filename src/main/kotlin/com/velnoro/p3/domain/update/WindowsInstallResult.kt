package com.velnoro.p3.domain.update

/** Answer of the Windows Store to a queued update install; [None] while the Store has queued nothing. */
enum class WindowsInstallResult {
    Accepted,
    None,
}
