package com.velnoro.domain.playback.browsersession

import kotlinx.serialization.Serializable

/** Versioned session-cookie file wrapper. */
@Serializable
internal data class SessionCookieFile(
    val version: Int = 1,
    val cookies: List<StoredSessionCookie> = emptyList(),
    val revision: Long = 0L,
    val seededRevision: Long = 0L,
    val rejectedServices: Set<String> = emptySet(),
)
