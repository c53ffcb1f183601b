package com.velnoro.domain.playback.browsersession

/** One cookie of the saved browser sign-in. [expiresEpochSeconds] is null for a session cookie. */
data class SessionCookie(
    val host: String,
    val name: String,
    val value: String,
    val domain: String,
    val path: String = "/",
    val secure: Boolean = false,
    val httpOnly: Boolean = false,
    val expiresEpochSeconds: Long? = null,
    val sameSite: SessionCookieSameSite? = null,
)

/** The SameSite attribute of a cookie. */
enum class SessionCookieSameSite {
    Strict,
    Lax,
    None,
}

/** The saved browser sign-in: its cookies and the revision they were saved under (0 when empty). */
data class BrowserSession(
    val cookies: List<SessionCookie>,
    val revision: Long,
)

/** A cookie in the form an embedded browser takes it; [sameSite] is the attribute's name. */
data class RawBrowserCookie(
    val name: String,
    val value: String,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val expiresEpochSeconds: Long?,
    val sameSite: String?,
)

/** Plants cookies into the embedded browser, replacing the ones planted before. */
interface CookieSink {
    suspend fun plant(cookies: List<RawBrowserCookie>)
}

/** Tells whether the saved browser sign-in covers a host. */
interface HostMatcher {
    fun matches(host: String): Boolean
}
