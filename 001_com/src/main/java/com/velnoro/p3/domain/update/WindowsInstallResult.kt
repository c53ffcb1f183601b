package com.velnoro.p3.domain.update

/** Answer of the Windows Store to a queued update install. */
enum class WindowsInstallResult {
    Accepted,
}
