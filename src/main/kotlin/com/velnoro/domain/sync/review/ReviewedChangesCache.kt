package com.velnoro.domain.sync.review

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A short-lived, single-use registry of [ReviewedChanges], keyed by the import id.
 *
 * An entry expires after [ttl] (default 10 min), measured from the injected [clock];
 * the bound is checked in [takeIfFresh]. Put and take are mutex-protected.
 */
class ReviewedChangesCache(
    private val clock: Clock,
    private val ttl: Duration = 10.toDuration(DurationUnit.MINUTES),
) {
    /**
     * A coroutine Mutex suspends waiting callers instead of blocking their threads.
     */
    private val mutex = Mutex()
    private val entries = mutableMapOf<Long, Entry>()

    /** Registers the reviewed changes for [importId], replacing any prior entry. */
    suspend fun put(
        importId: Long,
        changes: ReviewedChanges,
    ) = mutex.withLock { entries[importId] = Entry(changes, clock.now()) }

    /**
     * Removes the entry registered for [importId] and returns its changes if they're
     * still within the TTL, else null (unknown, already taken, or expired).
     */
    suspend fun takeIfFresh(importId: Long): ReviewedChanges? =
        mutex.withLock {
            // The entry is removed before the age check, so even an expired entry is dropped and a
            // second take returns null.
            val entry = entries.remove(importId) ?: return@withLock null
            // The bound is inclusive. With the 10 min default, an entry taken exactly 10 min after
            // put is returned; one taken 1 ms later is not.
            if (clock.now() - entry.at <= ttl) entry.changes else null
        }

    private data class Entry(
        val changes: ReviewedChanges,
        val at: Instant,
    )
}
