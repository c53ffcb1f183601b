package com.velnoro.music.platform

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RateLimiter(private val minInterval: Duration) {
    private val mutex = Mutex()
    /**
     * Zero makes the first call run at once, since the time elapsed since the epoch exceeds any
     * interval.
     */
    private var lastRunMillis: Long = 0

    // Waits under the lock until minInterval has passed since the previous run, then runs block outside the lock.
    suspend fun <T> throttle(block: suspend () -> T): T {
        mutex.withLock {
            val now = nowMillis()
            val delayMillis = minInterval.inWholeMilliseconds - (now - lastRunMillis)
            if (delayMillis > 0) {
                delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))
            }
            // Read again after the delay so the next caller measures from this release, not from
            // this arrival.
            lastRunMillis = nowMillis()
        }
        return block()
    }

    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
}
