package com.velnoro.network

import com.velnoro.p3.logging.Logger2
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.pow
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Expanding-window retry. Retries an operation until it succeeds or the cumulative wall-clock
 * budget expires. A failure matched by one of the predicates is rethrown at once.
 *
 * Exponential back-off (1 s, 2 s, 4 s, 8 s, ...) doubles the wait after every failure.
 * The delay is capped at 60 seconds, so the rhythm is exponential first, then constant. A
 * [RateLimitedException] waits its retryAfterMs plus one second instead.
 *
 * On timeout the last failure is re-thrown so the caller sees the real cause.
 *
 * @param reporter   Destination for retry progress and outcome messages.
 * @param timeout    Cumulative budget across all attempts; defaults to 5 minutes.
 * @param baseDelay  Initial delay before first retry; doubles each attempt.
 * @param maxDelay   Maximum delay between attempts.
 */
class RetryPolicy(
    private val timeout: Duration = 5.minutes,
    private val baseDelay: Duration = 1.seconds,
    private val maxDelay: Duration = 60.seconds,
    private val clock: Clock = Clock.System,
    private val reporter: Logger2 = Logger2.default(),
) {
    /** Invokes [block] repeatedly until it succeeds or the cumulative budget is exhausted. */
    suspend fun <T> execute(
        name: String = "ResilientRetry",
        predicates: List<(Exception) -> Boolean> = defaultRetryPredicates,
        block: suspend () -> T,
    ): T {
        // Fixed once, so the time spent inside block also counts against the budget.
        val deadline = clock.now() + timeout
        var attempt = 0
        while (true) {
            val failure = try {
                return block()   // success — return immediately
            } catch (e: CancellationException) {
                throw e   // propagate structured-concurrency cancellation unchanged
            } catch (t: Throwable) {
                t.toException()   // convert to an Exception
            }
            // A predicate matched: escape immediately without retrying.
            if (predicates.any { predicate -> predicate(failure) }) throw failure

            // Walks the whole cause chain, so a wrapped 429 still gets its server-supplied wait.
            val rateLimit = failure.causeChain().filterIsInstance<RateLimitedException>().firstOrNull()
            val delayFor = if (rateLimit != null) {
                // Example: retryAfterMs of 2500 gives a 3.5 s wait.
                rateLimit.retryAfterMs.milliseconds +
                    1.seconds
            } else {
                backoffDelay(attempt)
            }

            // Budget exhausted: the next sleep wouldn't finish before the deadline. Re-throw
            // so the caller sees the real cause.
            if (clock.now() + delayFor > deadline) {
                reporter.warn(name) { timeoutMessage(attempt + 1, failure) }
                throw failure
            }

            if (rateLimit != null) {
                reporter.warn(name) { rateLimitMessage(delayFor, attempt) }
            } else {
                reporter.warn(name) { retryMessage(attempt, failure, delayFor) }
            }
            delay(delayFor)
            // Rate-limited waits advance attempt too, so a later back-off starts from a longer
            // delay.
            attempt++
        }
    }

    private fun backoffDelay(attempt: Int): Duration {
        // With defaults: attempt 0 gives 1 s, 3 gives 8 s, and 6 gives 64 s, which is capped to 60
        // s.
        val ms = baseDelay.inWholeMilliseconds * 2.0.pow(attempt).toLong()
        return minOf(ms, maxDelay.inWholeMilliseconds).milliseconds
    }

    companion object {
        /**
         * With this default, a failure whose chain holds Retryable or a serialization error is
         * rethrown at once. Others, including RateLimitedException, are retried.
         */
        val defaultRetryPredicates: List<(Exception) -> Boolean> =
            listOf { it.isRetryable() }
    }
}
private fun timeoutMessage(attempts: Int, e: Exception) =
    "Timeout budget exhausted after $attempts attempt(s): ${e.message}"

private fun rateLimitMessage(delay: Duration, attempt: Int) =
    "Rate limited (429). Waiting $delay before retry (attempt ${attempt + 1})."

private fun retryMessage(attempt: Int, e: Exception, delay: Duration) =
    "Request failed (attempt ${attempt + 1}): ${e.message}. Retrying in $delay."
