/*
 * Sealed authentication states, whose data cases carry tokens with an expiry, an error with a
 * permission flag, or a mutable web-view URL.
 */
package com.velnoro.music.platform

sealed class AuthState {
    object Disconnected : AuthState()
    object SignedOut : AuthState()
    data class Authenticated(val accessToken: String, val refreshToken: String?, val expiresAt: Long) : AuthState()
    data class Error(val message: String, val permissionDenied: Boolean = false) : AuthState()
    data class RequiresWebView(var url: String) : AuthState()
}
