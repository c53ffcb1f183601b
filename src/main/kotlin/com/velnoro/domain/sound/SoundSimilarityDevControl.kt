/*
 * Declares a StateFlow of SoundSimilarityDevState plus start, stop and reset commands.
 */
package com.velnoro.domain.sound

import kotlinx.coroutines.flow.StateFlow

interface SoundSimilarityDevControl {
    val state: StateFlow<SoundSimilarityDevState>

    fun start()

    fun stop()

    fun reset()
}
