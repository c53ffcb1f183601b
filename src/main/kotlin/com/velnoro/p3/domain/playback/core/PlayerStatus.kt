package com.velnoro.p3.domain.playback.core

/** Coarse status of the player core. */
enum class PlayerStatus {
    NONE,
    LOADING,
    READY,
    PLAYING,
    PAUSED,
    ERROR,
}
