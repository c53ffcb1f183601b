package com.velnoro.music.platform.opensubsonic

/**
 * A configured OpenSubsonic server: its URL, profile, version and whether it
 * speaks the OpenSubsonic extensions.
 */
internal data class OpenSubsonicServer(
    val serverUrl: String,
    val profile: OpenSubsonicProfile,
    val serverVersion: String?,
    val openSubsonic: Boolean,
)
