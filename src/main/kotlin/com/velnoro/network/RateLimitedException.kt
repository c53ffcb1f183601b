package com.velnoro.network

/**
 * HTTP 429 Too Many Requests.
 *
 * [RetryPolicy] waits [retryAfterMs] (plus one second) instead of its own exponential
 * schedule.
 *
 * Does **not** implement [Retryable].
 */
class RateLimitedException(
    message: String,
    val retryAfterMs: Long,
) : Exception(message)

typealias RateLimitException = RateLimitedException
