/*
 * Holds one shared constant: a fixed ten-second fingerprint window, stored as a kotlin.time
 * Duration.
 */
package com.velnoro.p3.domain.fingerprint

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object FingerprintWindow {
    /** Duration of the fingerprint window. */
    val windowDuration: Duration = 10.toDuration(DurationUnit.SECONDS)
}
