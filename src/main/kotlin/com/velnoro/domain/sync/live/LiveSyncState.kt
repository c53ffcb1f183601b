package com.velnoro.domain.sync.live

/**
 * The current state of live-sync: fully available, limited, unavailable,
 * or following its own settings.
 */
sealed interface LiveSyncState {
    data object Full : LiveSyncState
    /**
     * Partial lists the limits in force; Unavailable carries the reason.
     */
    data class Partial(val limits: Set<LiveSyncLimit>) : LiveSyncState
    data class Unavailable(val reason: LiveSyncUnavailableReason) : LiveSyncState
    data object OwnSettings : LiveSyncState
}
