package com.velnoro.p3.domain.playback.core

/**
 * Plain snapshot of player state.
 *
 * @property status       coarse playback status.
 * @property positionMillis current playback position in milliseconds.
 * @property durationMillis total media duration in milliseconds.
 * @property error        human-readable failure detail, or null.
 */
data class PlayerState(
    val status: PlayerStatus = PlayerStatus.NONE,
    val positionMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val error: String? = null,
)
