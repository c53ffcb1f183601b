package com.velnoro.domain.sound

/** Where the audio for a track plays from. */
data class SoundAudioChoice(
    val kind: SoundAudioKind,
    val location: String,
    /** The source's id for the track, set only when
     *  [kind] is [SoundAudioKind.BANDCAMP_STREAM]. */
    val bandcampIdAtSource: String? = null,
)
