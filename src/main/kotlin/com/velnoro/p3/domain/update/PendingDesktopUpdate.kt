package com.velnoro.p3.domain.update

// A desktop-app update waiting for its install step.
data class PendingDesktopUpdate(
    val kind: InstallKind,
    val version: String,
    val manifestUrl: String,
    val artifactUrl: String?,
    val stagedBundle: String?,
    val relaunch: Boolean,
)
