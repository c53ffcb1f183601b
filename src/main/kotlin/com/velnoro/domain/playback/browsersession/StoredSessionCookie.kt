/*
 * Converts a SessionCookie to and from the serializable form kept in the session file, storing the
 * SameSite enum by its name.
 */
package com.velnoro.domain.playback.browsersession

import kotlinx.serialization.Serializable

/** A [SessionCookie] as stored in the session file; [sameSite] is the enum name. */
@Serializable
internal data class StoredSessionCookie(
    val host: String,
    val name: String,
    val value: String,
    val domain: String,
    val path: String = "/",
    val secure: Boolean = false,
    val httpOnly: Boolean = false,
    val expiresEpochSeconds: Long? = null,
    val sameSite: String? = null,
) {
    /**
     * A stored sameSite name that matches no enum entry becomes null instead of failing, since
     * firstOrNull finds nothing.
     */
    fun toSessionCookie(): SessionCookie = SessionCookie(
        host, name, value, domain, path, secure, httpOnly, expiresEpochSeconds,
        sameSite?.let { stored -> SessionCookieSameSite.entries.firstOrNull { it.name == stored } },
    )

    companion object {
        // Arguments are positional, so their order must follow the constructor's parameters.
        fun of(cookie: SessionCookie): StoredSessionCookie = StoredSessionCookie(
            cookie.host, cookie.name, cookie.value, cookie.domain, cookie.path, cookie.secure,
            cookie.httpOnly, cookie.expiresEpochSeconds, cookie.sameSite?.name,
        )
    }
}
