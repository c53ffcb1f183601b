package com.velnoro.p3.platform.applemusic.auth

// Authorization is disabled here; every request reports Unavailable.
val isEnabled: Boolean = false

/**
 * Always Unavailable, whatever token is passed.
 */
suspend fun authorize(developerToken: String): AuthResult = AuthResult.Unavailable
