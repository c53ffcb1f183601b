package com.velnoro.p3.platform.applemusic

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Timing values of the Apple Music client.
 */
class AppleMusicTimeouts(
    val requestTimeout: Duration = 30.seconds,
    val retryDelay: Duration = 1.seconds,
) {
    companion object {
        val instance: AppleMusicTimeouts = AppleMusicTimeouts()
    }
}
