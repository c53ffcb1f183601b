package com.velnoro.domain.sync.live

/** Why live sync cannot run for a source. */
enum class LiveSyncUnavailableReason {
    NeedsBrowserExtension,
    OneTimeImport,
    ReadOnlyLibraryFile,
    NotApplicable,
}
