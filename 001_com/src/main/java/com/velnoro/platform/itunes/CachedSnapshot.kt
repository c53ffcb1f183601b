package com.velnoro.platform.itunes

/**
 * Pairs a snapshot with its key and capture time in milliseconds.
 */
private data class CachedSnapshot(
    val key: String,
    val snapshot: ITunesLibrarySnapshot,
    val atMs: Long,
)
