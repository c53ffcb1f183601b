package com.velnoro.p3.domain.playback.cache

import kotlinx.coroutines.flow.StateFlow

/**
 * A disk cache of downloaded audio, keyed by source. StateFlow always holds a value, so
 * observers read current state immediately.
 */
interface PlaybackEngine {
    val totalSizeBytes: StateFlow<Long>     // bytes held on disk
    val activeDownloadCount: StateFlow<Int>
    val bufferState: StateFlow<Int>         // downloads in progress; 0 when idle
    val isEnabled: StateFlow<Boolean>
    val maxSizeBytes: StateFlow<Long>
    suspend fun load(url: String): String?
    suspend fun loadWith(url: String, afterLoad: suspend () -> String): String?  // load, else run afterLoad and store its result
    suspend fun invalidate(key: String)
    suspend fun clear()
    suspend fun prepare()
    suspend fun setEnabled(enabled: Boolean)
    suspend fun setMaxSizeBytes(maxSizeBytes: Long)
    val isActive: Boolean  // true once a load has succeeded
}
