package com.velnoro.domain.sound

/** One 2D position on the sound map. */
data class SoundMapPoint(val x: Double, val y: Double)
