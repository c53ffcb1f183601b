/*
 * Holds one track id paired with its similarity score.
 */
package com.velnoro.domain.sound

data class SimilarTrack(
    val trackId: Long,
    val similarity: Float,
)
