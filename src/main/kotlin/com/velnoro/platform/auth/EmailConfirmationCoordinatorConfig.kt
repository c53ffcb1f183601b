/*
 * Default millisecond delays for email confirmation polling: initial, maximum, rate-limited.
 */
package com.velnoro.platform.auth

data class EmailConfirmationCoordinatorConfig(
    val initialPollDelayMs: Long = 5_000L,
    val maxPollDelayMs: Long = 60_000L,
    val rateLimitedDelayMs: Long = 60_000L,
)
