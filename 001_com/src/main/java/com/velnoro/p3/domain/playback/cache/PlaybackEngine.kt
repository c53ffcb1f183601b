package com.velnoro.p3.domain.playback.cache

import kotlinx.coroutines.flow.StateFlow

/**
 * Positions and durations are milliseconds, matching seekTo. StateFlow always holds a value, so
 * observers read current state immediately.
 */
interface PlaybackEngine {
    val loadingState: StateFlow<Boolean>
    val positionState: StateFlow<Long>      // current position in ms
    val durationState: StateFlow<Long>      // total duration in ms
    val bufferState: StateFlow<Int>
    suspend fun load(url: String): String?
    suspend fun loadWith(url: String, afterLoad: suspend () -> String?): String?  // load, then run afterLoad
    suspend fun setSource(url: String)     // externally resolved URL — no re-resolution
    suspend fun play()
    suspend fun pause()
    suspend fun setLooping(looping: Boolean)
    suspend fun seekTo(positionMs: Long)
    val isActive: Boolean  // true once a load has succeeded
}
