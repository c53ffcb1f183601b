/*
 * True only when the flag is set and the auth state is SignedIn.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.platform.auth.AuthState

class SignedInFilterLambda {
    operator fun invoke(signedIn: Boolean, state: AuthState): Boolean =
        signedIn && state is AuthState.SignedIn
}
