/*
 * Prepare-sync outcome: refused, failed with status and body, or ready with a sync token.
 */
package com.velnoro.platform.rekordbox.live

/** Outcome of [RekordboxLiveClient.prepareSync]. */
sealed interface LiveState {
    data object Unauthorized : LiveState
    data class Failed(val status: Int, val body: String) : LiveState
    data class Ready(val syncToken: String) : LiveState
}
