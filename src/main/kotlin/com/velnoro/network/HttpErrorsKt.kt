/*
 * Maps a failed HTTP status to an exception chosen by code, naming the URL in each message; onBody
 * is called only in the cases whose message includes the body.
 */
package com.velnoro.network

/**
 * Maps an HTTP error status code to the matching exception.
 */
fun fromStatus(url: String, statusCode: Int, retryAfter: String?, onBody: () -> String): Exception {
    val detail = "url='$url'"
    return when (statusCode) {
        401 -> UnauthorizedException("Authentication failed (401) $detail")
        403 -> AccessDeniedException("Access denied (403 Forbidden) $detail. Body: ${onBody()}")
        404 -> NotFoundException("Resource not found (404) $detail")
        410 -> GoneException("Resource is gone (410) $detail")
        429 -> {
            // A missing or non-integer Retry-After falls back to 1 second and negative values
            // become 0, so "5" gives 5000 + 1000 = 6000 ms and "-3" gives 1000 ms.
            val seconds = retryAfter?.trim()?.toIntOrNull() ?: 1
            val waitMillis = seconds.coerceAtLeast(0) * 1000L
            RateLimitedException("Rate limited (429) $detail", waitMillis + 1_000L)
        }
        in 500..599 -> RetryFailedException("Server error ($statusCode) $detail")
        // These are matched before the 400..499 range, so they stay plain Exception rather than
        // HttpStatusException.
        408, 425 -> Exception("Request failed with status $statusCode $detail: ${onBody()}")
        in 400..499 -> HttpStatusException(statusCode, "Request failed with status $statusCode $detail: ${onBody()}")
        else -> Exception("Request failed with status $statusCode $detail: ${onBody()}")
    }
}
