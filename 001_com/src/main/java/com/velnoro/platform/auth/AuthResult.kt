package com.velnoro.platform.auth

/** Result of an account request such as setting the username. */
sealed interface AuthResult {
    /** The username was stored; [username] is the value the server kept. */
    data class SetUsername(val username: String) : AuthResult
    data object InvalidUsername : AuthResult
    data object Taken : AuthResult
    data object AlreadyChanged : AuthResult
    data object Invalid : AuthResult
    data object Failed : AuthResult
}
