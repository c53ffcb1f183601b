package com.velnoro.domain.sound

import com.velnoro.djlibrary.domain.core.EntangledTrack

/** A track found similar to another one, with its similarity score and whether the match is unexpected. */
data class SimilarTrackItem(
    val track: EntangledTrack,
    val similarity: Float,
    val unexpected: Boolean,
)
