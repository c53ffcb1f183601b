/*
 * Wraps a keychain grant DTO in Stored, or reports one of three grant-less states: Invalid,
 * Disconnected or Failed.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainGrantDto

sealed interface KeychainGrantState {
    data class Stored(val grant: KeychainGrantDto) : KeychainGrantState
    data object Invalid : KeychainGrantState
    data object Disconnected : KeychainGrantState
    data object Failed : KeychainGrantState
}
