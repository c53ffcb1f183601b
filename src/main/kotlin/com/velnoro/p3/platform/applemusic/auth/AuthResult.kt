/*
 * Outcome of an Apple Music sign-in: a user token, denial or unavailability.
 */
package com.velnoro.p3.platform.applemusic.auth

sealed interface AuthResult {
    data class Granted(val musicUserToken: String) : AuthResult
    data object Denied : AuthResult
    data object Unavailable : AuthResult
}
