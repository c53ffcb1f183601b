package com.velnoro.p3.platform.subsonic

/**
 * What a server says about itself in every `subsonic-response`: the API [version], and for
 * OpenSubsonic servers the server [type] and [serverVersion].
 */
data class SubsonicServerInfo(
    val version: String?,
    val type: String?,
    val serverVersion: String?,
    val openSubsonic: Boolean,
)
