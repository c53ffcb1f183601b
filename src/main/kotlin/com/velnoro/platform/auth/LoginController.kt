/*
 * Normalizes and checks an email, then asks the repository to set it as the username, passing the
 * repository's result back to the caller.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.UsernameValidator

class LoginController(
    private val repository: AuthApi2,
    private val failureHandler: AuthStateService,
) {

    suspend fun submitEmail(email: String): CredentialState {
        val normalized = UsernameValidator.normalize(email)
        if (!UsernameValidator.isValid(normalized)) {
            // Invalid input returns here without calling the repository.
            return CredentialState.Invalid
        }
        return when (val result = repository.setUsername(normalized)) {
            is CredentialState.Set -> {
                failureHandler.setErrorMessage(result.username)
                result
            }
            else -> result
        }
    }
}
