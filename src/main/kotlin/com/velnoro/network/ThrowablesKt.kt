package com.velnoro.network

import io.ktor.serialization.JsonConvertException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerializationException

/** Returns the receiver followed by its causes, stopping at the first one already seen. */
fun Throwable.causeChain(): Sequence<Throwable> = sequence {
    // Stops at a cause cycle: if A's cause is B and B's cause is A, the sequence yields A then B
    // and ends.
    val seen = LinkedHashSet<Throwable>()
    var current: Throwable? = this@causeChain
    while (current != null && seen.add(current)) {
        yield(current)
        current = current.cause
    }
}

/**
 * Returns true if [this] or any of its causes is [Retryable], a [JsonConvertException]
 * or a [SerializationException].
 */
fun Throwable.isRetryable(): Boolean =
    causeChain().any { t: Throwable ->
        t is Retryable || t is JsonConvertException || t is SerializationException
    }

/**
 * Rethrows a failure according to its cause chain:
 *  - Cancellation is rethrown unchanged so coroutine cancellation propagates upward.
 *  - Otherwise the first [RateLimitedException] in the chain is rethrown.
 *  - Otherwise the first [Retryable], [JsonConvertException] or [SerializationException]
 *    in the chain is rethrown.
 *  - Otherwise returns normally.
 */
fun Throwable.rethrowFailure() {
    // Checked before walking the chain, so a cancellation is never replaced by one of its causes.
    if (this is CancellationException) throw this
    // Rate limiting takes precedence even when a Retryable match sits earlier in the chain.
    causeChain().firstOrNull { it is RateLimitedException }
        ?.let { throw it }
    causeChain().firstOrNull {
        it is Retryable || it is JsonConvertException || it is SerializationException
    }?.let { retryable: Throwable -> throw retryable }
}

/** Rethrows coroutine cancellation; any other failure returns normally. */
fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) throw this
}

/**
 * True when [error] or one of its causes is a failure that may pass by itself: an I/O failure (a
 * timeout, a dropped connection), a rate limit or a [Retryable] failure.
 */
fun isTransientNetworkError(error: Throwable): Boolean =
    error.causeChain().any { it is java.io.IOException || it is RateLimitedException || it is Retryable }
