/*
 * Suspending store of string keys, loaded, cleared, added or removed in bulk.
 */
package com.velnoro.domain.merge

/**
 * Minimal async string-set store.
 */
interface StringSetStore {
    suspend fun loadKeys(): Set<String>
    suspend fun clear()
    suspend fun addKeys(keys: Collection<String>)
    suspend fun removeKeys(keys: Collection<String>)
}
