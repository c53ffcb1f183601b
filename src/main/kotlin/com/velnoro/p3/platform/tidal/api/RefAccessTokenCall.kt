/*
 * Calls a suspend function with an access token read from a shared mutable ref each time start
 * runs.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.music.platform.AuthState
import kotlin.jvm.internal.Ref

class RefAccessTokenCall(val function: suspend (String) -> Any?, val ref: Ref.ObjectRef<AuthState?>) {
    /**
     * A null ref element throws NullPointerException, and a non-Authenticated state throws
     * ClassCastException.
     */
    suspend fun start(): Any? = function(
        (ref.element!! as AuthState.Authenticated).accessToken
    )
}
