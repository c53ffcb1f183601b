package com.velnoro.platform.rekordbox

/** Why a Rekordbox streaming track is not imported. */
enum class BlockedImportReason {
    NativePlatformNotConnected,
}
