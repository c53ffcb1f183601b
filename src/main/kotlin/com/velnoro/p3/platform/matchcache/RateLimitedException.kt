package com.velnoro.p3.platform.matchcache

/**
 * Signals that a rate limit was hit; [retryAfterMs] is the suggested
 * wait, if any.
 */
class RateLimitedException(val retryAfterMs: Long?) : Exception()
