/*
 * Throttles suspending calls so no more than maxRequests start within any sliding window, using
 * epoch milliseconds from the injected clock. withRateLimit does all waiting under one mutex, then
 * runs the block outside it. Waiting callers queue behind each other, but a running block holds
 * nobody up. The two update methods change the shared pacing state under the same lock.
 */
package com.velnoro.music.platform

import kotlin.math.max
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalTime::class)
class RateLimiter2(
    maxRequests: Int,
    private val window: Duration = 1.minutes,
    private val clock: Clock = Clock.System,
) {

    private val mutex = Mutex()
    /**
     * Holds the start times of admitted calls in the order they were appended, so the first entry
     * is read as the oldest.
     */
    private val requestTimes = mutableListOf<Long>()
    private var maxRequests: Int = maxRequests
    private var lowerLimit: Int? = null
    private var upperLimit: Int? = null
    private var latestTimestamp: Long = 0L

    @OptIn(ExperimentalTime::class)
    suspend fun <T> withRateLimit(block: suspend () -> T): T {
        mutex.withLock {
            val waitMs = latestTimestamp - now()
            if (waitMs > 0) {
                delay(waitMs.milliseconds)
            }
            pruneOldRequests()

            while (true) {
                if (requestTimes.size < maxRequests) {
                    // Spread requests out when few remain before the limit.
                    val lowerLimit1 = lowerLimit
                    if (lowerLimit1 != null && lowerLimit1 < (maxRequests * 0.2).toInt()) {
                        // Below a fifth of maxRequests, each call pauses window/(lowerLimit+1),
                        // with 0 treated as 1. With a 60000 ms window, 100 maxRequests and
                        // lowerLimit 5, 5 < 20, so the call waits 60000/6 = 10000 ms.
                        val pauseMs = window.inWholeMilliseconds / (max(lowerLimit1, 1) + 1)
                        if (pauseMs > 0) delay(pauseMs.milliseconds)
                    }
                    break
                }

                // Waits until the oldest entry leaves the window. The +1 is needed because pruning
                // drops only entries at or before the cutoff. An entry 59000 ms old in a 60000 ms
                // window gives a 1001 ms wait.
                val delayMs =
                    (window.inWholeMilliseconds - (now() - requestTimes.first()) + 1).milliseconds
                if (delayMs.isPositive()) delay(delayMs)

                pruneOldRequests()
            }

            requestTimes += now()
        }

        return block()
    }

    suspend fun updateLatestTimestamp(timestamp: Long) {
        mutex.withLock {
            if (timestamp > latestTimestamp) {
                latestTimestamp = timestamp
            }
        }
    }

    suspend fun updateLimits(lower: Int?, upper: Int?) {
        mutex.withLock {
            // A null argument keeps the stored value, and only a positive upper replaces
            // maxRequests.
            lowerLimit = lower ?: lowerLimit
            upperLimit = upper ?: upperLimit
            if (upper != null && upper > 0) maxRequests = upper
        }
    }

    private fun pruneOldRequests() {
        val cutoff = now() - window.inWholeMilliseconds
        requestTimes.removeAll { it <= cutoff }
    }

    @OptIn(ExperimentalTime::class)
    private fun now() = clock.now().toEpochMilliseconds()
}
