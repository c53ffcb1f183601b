package com.velnoro.p3.domain.playback.core

import com.velnoro.p3.domain.playback.stream.StreamSource
import kotlinx.coroutines.flow.StateFlow

/** The player that the track player drives: loads one source at a time and reports its state. */
interface PlayerCore {
    val state: StateFlow<PlayerState>

    suspend fun load(stream: StreamSource.Adaptive, autoplay: Boolean): PlayerLoadOutcome

    suspend fun load(source: String, autoplay: Boolean): PlayerLoadOutcome

    fun play()

    fun pause()

    fun stop()

    fun seek(positionMillis: Long)
}
