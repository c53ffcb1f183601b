package com.velnoro.domain.playback.browsersession

/** Whether [cookie] is still valid at [nowEpochSeconds]; session cookies never expire here. */
private fun isLive(cookie: SessionCookie, nowEpochSeconds: Long): Boolean =
    cookie.expiresEpochSeconds?.let { it > nowEpochSeconds } ?: true

/** Whether [host] is the cookie's domain or one of its subdomains. */
private fun domainMatches(domain: String, host: String): Boolean {
    val bare = domain.trimStart('.').lowercase()
    val name = host.lowercase()
    return bare.isNotEmpty() && (name == bare || name.endsWith(".$bare"))
}

/** Whether [session] holds a live cookie for [host] at [nowEpochSeconds]. */
fun isIncluded(session: BrowserSession, host: String, nowEpochSeconds: Long): Boolean =
    session.cookies.any { isLive(it, nowEpochSeconds) && domainMatches(it.domain, host) }

/** The live cookies, in the form an embedded browser takes. */
fun List<SessionCookie>.toRawBrowserCookies(nowEpochSeconds: Long): List<RawBrowserCookie> =
    filter { isLive(it, nowEpochSeconds) }.map {
        RawBrowserCookie(it.name, it.value, it.domain, it.path, it.secure, it.httpOnly, it.expiresEpochSeconds, it.sameSite?.name)
    }

/** Strict becomes Lax, so the planted sign-in is also sent when the embedded browser navigates in. */
fun RawBrowserCookie.downgradeSameSite(): RawBrowserCookie =
    if (sameSite == SessionCookieSameSite.Strict.name) copy(sameSite = SessionCookieSameSite.Lax.name) else this
