/*
 * Bundles a library snapshot with its string key and a Long time value.
 */
package com.velnoro.platform.itunes

internal data class CachedSnapshot(
    val key: String,
    val snapshot: ITunesLibrarySnapshot,
    val atMs: Long,
)
