package com.velnoro.p3.data.room.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Minimal bounded LRU store.
 *
 * Implementation notes:
 * - Uses an insertion-ordered [LinkedHashMap]; reads and writes move the entry to the end,
 *   so the first entry is always the least recently used one.
 * - Thread-safe via [Mutex].
 */
internal class LruStore<K, V>(
    private val maxEntries: Int,
) {
    private val mutex = Mutex()
    private val values = LinkedHashMap<K, V>()

    suspend fun get(key: K): V? = mutex.withLock {
        // Removing and reinserting moves the key to the end; a miss leaves order untouched.
        val value = values.remove(key) ?: return@withLock null
        values[key] = value
        value
    }

    suspend fun put(key: K, value: V) = mutex.withLock {
        // Zero capacity stores nothing at all.
        if (maxEntries == 0) return@withLock
        // Plain reassignment keeps the old position, so removing first makes a re-put key most
        // recent.
        values.remove(key)
        values[key] = value
        while (values.size > maxEntries) {
            val eldest = values.entries.firstOrNull()?.key ?: break
            values.remove(eldest)
        }
    }

    suspend fun clear() = mutex.withLock {
        values.clear()
    }
}
