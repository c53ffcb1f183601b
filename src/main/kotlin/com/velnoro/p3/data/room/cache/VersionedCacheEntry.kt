/*
 * Pairs a value with a Long content version; data class equality compares both fields.
 */
package com.velnoro.p3.data.room.cache

internal data class VersionedCacheEntry<T>(
    val contentVersion: Long,
    val value: T,
)
