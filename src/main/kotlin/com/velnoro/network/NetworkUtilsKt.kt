package com.velnoro.network

internal fun Throwable.toException(): Exception = this as? Exception ?: Exception(message ?: "Request failed", this)

/** Converts a Retry-After value in seconds to a delay in milliseconds plus one second; one second if absent or invalid. */
internal fun parseRetryAfter(value: String?): Long {
    val seconds = value?.toIntOrNull() ?: return 1_000L
    // "5" gives 6000 ms. A non-positive result, for example from "-5", gives 1000 ms.
    return (seconds * 1_000 + 1_000).takeIf { it > 0 }?.toLong() ?: 1_000L
}
