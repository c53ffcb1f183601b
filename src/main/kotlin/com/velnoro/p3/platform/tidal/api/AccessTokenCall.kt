/*
 * Calls a suspend function with the stored state's access token; start throws unless the state is
 * Authenticated.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.music.platform.AuthState

class AccessTokenCall(val function: suspend (String) -> Any?, val state: AuthState) {
	suspend fun start(): Any? = function(
        (state as AuthState.Authenticated).accessToken
    )
}
