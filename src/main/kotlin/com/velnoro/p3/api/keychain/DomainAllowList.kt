package com.velnoro.p3.api.keychain

/** The sites whose browser sign-in may roam: the web players the app signs in to. */
object DomainAllowList {
    private val allowedDomains = listOf("youtube.com", "google.com", "soundcloud.com", "bandcamp.com")

    /** A domain (a leading dot is ignored) that is, or is under, an allowed domain. */
    fun isAllowedDomain(domain: String?): Boolean {
        val d = domain?.trim()?.trimStart('.')?.lowercase()?.takeIf { it.isNotEmpty() } ?: return false
        return allowedDomains.any { d == it || d.endsWith(".$it") }
    }

    fun isAllowedCookie(cookie: RoamedSessionCookieDto): Boolean =
        isAllowedDomain(cookie.domain) && isAllowedDomain(cookie.host)
}
