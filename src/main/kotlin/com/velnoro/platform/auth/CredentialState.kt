/*
 * Sealed outcomes of a credential update: Set carries the username, and four objects mark other
 * results.
 */
package com.velnoro.platform.auth

sealed interface CredentialState {
    data class Set(val username: String) : CredentialState
    data object Invalid : CredentialState
    data object Taken : CredentialState
    data object AlreadyChanged : CredentialState
    data object Failed : CredentialState
}
