package com.velnoro.platform.auth

/**
 * Stateful backoff policy.
 *
 * Starts at [initialDelayMs] and doubles on each call to [nextDelay] up to [maxDelayMs].
 * When rate limited, waits at least [rateLimitedDelayMs]. [reset] returns to [initialDelayMs].
 */
internal class BackoffPolicy(
    private val initialDelayMs: Long = 5_000L,
    private val maxDelayMs: Long = 60_000L,
    private val rateLimitedDelayMs: Long = 60_000L,
) {
    private var currentDelayMs = initialDelayMs

    /** Returns the delay to wait before the next poll, then doubles the internal backoff. */
    fun nextDelay(): Long {
        val wait = currentDelayMs
        // With the defaults this gives 5s, 10s, 20s, 40s, 60s, 60s…; each call returns the value
        // from before doubling.
        currentDelayMs = (currentDelayMs * 2).coerceAtMost(maxDelayMs)
        return wait
    }

    /**
     * Call when rate limited. Honours a positive [retryAfterSeconds], but never returns less than
     * [rateLimitedDelayMs]. Sets the internal backoff to [maxDelayMs].
     */
    fun rateLimitDelay(retryAfterSeconds: Long?): Long {
        // After a rate limit, the next nextDelay returns maxDelayMs.
        currentDelayMs = maxDelayMs
        // Retry-After 90 gives 90_000 ms. Values of 30, zero, negative or null give
        // rateLimitedDelayMs (60_000 by default).
        val fromHeader = retryAfterSeconds?.takeIf { it > 0L }?.times(1_000L) ?: 0L
        return maxOf(fromHeader, rateLimitedDelayMs)
    }

    /** Resets to [initialDelayMs]. */
    fun reset() { currentDelayMs = initialDelayMs }
}
