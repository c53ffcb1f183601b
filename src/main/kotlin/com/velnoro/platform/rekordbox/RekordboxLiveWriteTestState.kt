/*
 * Models the write test as a closed set of five states, so exhaustive when-expressions over it
 * must handle every case, including confirmation and failure.
 */
package com.velnoro.platform.rekordbox

sealed interface RekordboxLiveWriteTestState {
    data object Idle : RekordboxLiveWriteTestState
    data object Running : RekordboxLiveWriteTestState
    data class AwaitingConfirmation(val playlistName: String) : RekordboxLiveWriteTestState
    data object Passed : RekordboxLiveWriteTestState
    data class Failed(val message: String) : RekordboxLiveWriteTestState
}
