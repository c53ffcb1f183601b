package com.velnoro.domain.sound

/** Result of a sound-map layout: a position per id and the spacing the layout used. */
data class SoundMapLayoutResult(val points: Map<Long, SoundMapPoint>, val layoutSpacing: Double)
