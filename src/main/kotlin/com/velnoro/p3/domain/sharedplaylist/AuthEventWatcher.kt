package com.velnoro.p3.domain.sharedplaylist

import com.velnoro.platform.auth.AuthEvent

/**
 * Auth-event → join / refresh. `SharedPlaylistChanged` refreshes a list
 * that is already known locally and otherwise re-runs `join` for the
 * scoped list. `Connected` re-runs `join` as well.
 *
 * All other [AuthEvent] variants are ignored.
 */
internal suspend fun SharedPlaylistCoordinator.watchAuthEvents(listKey: String) {
    // Events are handled one at a time, so a slow join or refresh delays the next event.
    authSignals.events().collect { event ->
        when (event) {
            is AuthEvent.SharedPlaylistChanged -> {
                // The version is only logged. An unknown id joins listKey, not event.playlistId.
                logger.log { "Hint: shared list ${event.playlistId} is at version ${event.version}" }
                when {
                    // List not known locally: pull it in with a join.
                    !localStates.value.containsKey(event.playlistId) -> joinPlaylist(listKey)
                    else -> refreshPlaylist(event.playlistId)
                }
            }

            AuthEvent.Connected -> {
                logger.log { "Account stream connected; refreshing shared lists" }
                // The same scoped join runs on every reconnect, whatever lists are known locally.
                joinPlaylist(listKey)
            }

            is AuthEvent.EntitlementChanged,
            is AuthEvent.DownloadJobQueued,
            is AuthEvent.DownloadJobCancelled,
            is AuthEvent.PlatformGrantChanged,
            is AuthEvent.BrowserSessionChanged,
            is AuthEvent.PlayOnDevicesChanged,
            is AuthEvent.PlayOnReceived, -> Unit
        }
    }
}
