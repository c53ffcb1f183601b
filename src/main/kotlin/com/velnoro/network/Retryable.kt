package com.velnoro.network

/**
 * Marker interface checked by [isRetryable] and [rethrowFailure] when they walk a
 * cause chain.
 */
interface Retryable
