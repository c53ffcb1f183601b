package com.velnoro.domain.sync.collection

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Timing and gating settings of [CollectionSyncDriver]: the periodic pull interval, the delay
 * before acting on a remote-change hint, the failure backoff range, how many changed drain
 * cycles run in a row, and the two overrides, which are off unless set.
 */
data class CollectionSelector(
    val pullIntervalMs: Duration = 60.seconds,
    val hintDelayMs: Duration = 2.seconds,
    val initialBackoffMs: Duration = 5.seconds,
    val maxBackoffMs: Duration = 5.minutes,
    val drainLimit: Int = 10,
    /** Passed to the entitlement check as its debug bypass; the paid-tier gate holds while false. */
    val paidOverride: Boolean = false,
    /** When false, sync runs only while the app is in the foreground. */
    val syncAllowed: Boolean = false,
)
