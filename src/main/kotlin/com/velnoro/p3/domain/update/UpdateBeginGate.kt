package com.velnoro.p3.domain.update

/** What starting an update does for this install (see [beginGate]). */
enum class UpdateBeginGate {
    Stop,
    OpenStore,
    MoveToApplications,
    DownloadPage,
    Continue,
}
