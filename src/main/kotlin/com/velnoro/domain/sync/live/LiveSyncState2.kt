/*
 * A closed set of three states: Reverted, or Partly and Failed, each carrying a message.
 */
package com.velnoro.domain.sync.live

sealed interface LiveSyncState2 {
    data object Reverted : LiveSyncState2

    data class Partly(val message: String) : LiveSyncState2

    data class Failed(val message: String) : LiveSyncState2
}
