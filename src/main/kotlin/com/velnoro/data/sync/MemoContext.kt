/*
 * Carried in a coroutine context, it records visited ids and caches block results by key, but only
 * while runOnce is running.
 */
package com.velnoro.data.sync

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element holding a visited set and a scoped per-key result cache. */
class MemoContext : AbstractCoroutineContextElement(Key) {

    companion object Key : CoroutineContext.Key<MemoContext>

    private val visited = HashSet<Any>()
    private var memo: MutableMap<Any, Any?>? = null

    fun markVisited(id: Any): Boolean = visited.add(id)
    fun isVisited(id: Any): Boolean = visited.contains(id)

    suspend fun <T> runOnce(block: suspend () -> T): T {
        // Nested runOnce calls reuse the outer table, so only the outermost call creates it and
        // clears it.
        if (memo != null) return block()
        memo = hashMapOf()
        return try {
            block()
        } finally {
            memo = null
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> memoize(key: Any, block: suspend () -> T): T {
        // Outside runOnce nothing is cached, and the block runs every time.
        val table = memo ?: return block()
        // containsKey is used, so a cached null result is returned too.
        if (table.containsKey(key)) return table[key] as T
        return block().also { table[key] = it }
    }

    fun forget(key: Any) {
        memo?.remove(key)
    }
}
