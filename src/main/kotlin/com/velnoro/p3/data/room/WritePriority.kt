package com.velnoro.p3.data.room

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Keeps user-initiated writes from being starved behind background writes.
 *
 * A write that already runs under [HoldingWriter] runs directly. A write from a
 * [BackgroundWrites] context first waits, at most [MAX_YIELD], until no user
 * write is pending. Any other write counts as a user write while it runs.
 */
class WritePriority {
    private val userWrites = MutableStateFlow(0)

    suspend fun <R> around(write: suspend () -> R): R {
        // Nested writes run straight away, so a write never waits on itself or counts twice.
        if (coroutineContext[HoldingWriter] != null) return write()

        if (coroutineContext[BackgroundWrites] != null) {
            // The timeout result is ignored. After 250 ms a background write proceeds anyway, so
            // it is delayed but never starved.
            withTimeoutOrNull(MAX_YIELD) { userWrites.first { it == 0 } }
            return withContext(HoldingWriter) { write() }
        }

        userWrites.update { it + 1 }
        // The decrement sits in finally, so a failed or cancelled write still releases waiting
        // background writes.
        return try {
            withContext(HoldingWriter) { write() }
        } finally {
            userWrites.update { it - 1 }
        }
    }

    private companion object {
        val MAX_YIELD = 250.toDuration(DurationUnit.MILLISECONDS)
    }
}

/** Context marker of a write that [WritePriority] has already admitted. */
private object HoldingWriter : CoroutineContext.Element, CoroutineContext.Key<HoldingWriter> { override val key: CoroutineContext.Key<*> get() = this }
