package com.velnoro.domain.sound

/**
 * Where a track's audio for sound analysis comes from. The order is the priority: a lower
 * ordinal is preferred when a track offers several.
 */
enum class SoundAudioKind {
    FILE,
    BANDCAMP_STREAM,
    PREVIEW,
}
