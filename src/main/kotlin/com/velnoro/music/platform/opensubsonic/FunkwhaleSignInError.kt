package com.velnoro.music.platform.opensubsonic

/** Why a Funkwhale sign-in failed. */
enum class FunkwhaleSignInError {
    /** The server refused to register the app. */
    RegistrationRefused,

    /** The server refused the code or the token acts as another user. */
    Rejected,

    /** The server did not answer. */
    Unreachable,
}
