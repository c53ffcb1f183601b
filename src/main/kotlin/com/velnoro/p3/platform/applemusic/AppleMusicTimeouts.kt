package com.velnoro.p3.platform.applemusic

/**
 * Timing values of the Apple Music client, in milliseconds.
 */
class AppleMusicTimeouts(
    val requestTimeout: Long = 30_000L,
    val retryDelay: Long = 1_000L,
) {
    companion object {
        val instance: AppleMusicTimeouts = AppleMusicTimeouts()
    }
}
