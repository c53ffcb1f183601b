package com.velnoro.p3.platform.subsonic

/** A Subsonic server answered, but not with success. */
sealed class SubsonicException(message: String) : Exception(message) {
    /** True for Subsonic errors 40–44: wrong credentials or an authentication mechanism refused. */
    open val isAuthError: Boolean get() = false

    /** The server answered `status="failed"` with a Subsonic error [code]. */
    class ErrorResponseException(val code: Int, message: String?) :
        SubsonicException("Subsonic error $code: ${message.orEmpty()}") {
        override val isAuthError: Boolean get() = code in 40..44
    }

    /** The server answered with a non-2xx HTTP [code]. */
    class HttpStatusException(val code: Int) : SubsonicException("HTTP $code")

    /** The body was not the Subsonic response expected. */
    class UnexpectedResponseException(message: String) : SubsonicException(message)
}
