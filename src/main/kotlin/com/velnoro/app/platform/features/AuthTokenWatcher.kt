package com.velnoro.app.platform.features

import com.velnoro.platform.auth.AuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Collects [authStateFlow] and invokes [onCredentialsChanged] whenever the
 * `accessToken` of the state differs from the last seen one. States other
 * than [AuthState.SignedIn] count as having no access token.
 */
fun launchAuthWatcher(
    scope: CoroutineScope,
    authStateFlow: Flow<AuthState>,
    onCredentialsChanged: suspend () -> Unit,
): Job =
    scope.launch {
        authStateFlow
            .distinctUntilChanged { old, new -> old.accessTokenOrNull() == new.accessTokenOrNull() }
            .collect { onCredentialsChanged() }
    }

private fun AuthState.accessTokenOrNull(): String? = (this as? AuthState.SignedIn)?.accessToken
