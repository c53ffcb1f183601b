package com.velnoro.djlibrary.domain.core

/** Why a sync hid a source; stored by name under `sync_visibility_reason`. */
enum class SyncVisibilityReason {
    PlatformDisconnected,
    PlatformNotFound,
    NonMusicCategory,
    OutOfScopeFile,
    RekordboxDefaultSound,
    EmptyMusicPlaylist,
    UnsupportedPlatform,
}
